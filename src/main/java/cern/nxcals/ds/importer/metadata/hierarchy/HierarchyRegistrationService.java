package cern.nxcals.ds.importer.metadata.hierarchy;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import standin.logging.InMemoryLoggingService;

/**
 * Registers hierarchy nodes, and the variables attached to them, in the logging service.
 */
@Service
public class HierarchyRegistrationService {

    private final InMemoryLoggingService loggingService;

    @Autowired
    public HierarchyRegistrationService(InMemoryLoggingService loggingService) {
        this.loggingService = loggingService;
    }

    /**
     * A node that is already there is left as it is.
     */
    public void registerHierarchy(Hierarchy hierarchy) {
        // Checking first keeps a rerun from failing, since createNode refuses an existing path,
        // and a hierarchy comes back while its links are pending.
        if (!loggingService.hasNode(hierarchy.getChildNodePath())) {
            loggingService.createNode(hierarchy.getChildNodePath(), hierarchy.getName(), hierarchy.getDescription());
        }
    }

    public void registerHierarchyVariable(HierarchyVariable hierarchyVariable) {
        loggingService.attachVariable(hierarchyVariable.getNodePath(), hierarchyVariable.getVariableName());
        // Set only after the attach succeeded; a failed attach throws first and leaves the link
        // pending.
        hierarchyVariable.setRegistered(true);
    }
}
