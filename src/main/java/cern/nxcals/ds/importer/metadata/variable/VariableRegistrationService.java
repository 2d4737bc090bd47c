/*
 * Forwards variable registration and renaming to the logging service bean, copying name, unit and
 * description from the model objects. A name that is already registered makes registerVariable
 * fail with the service's IllegalArgumentException unchanged, while a refused rename is rewrapped
 * as RenameVariableException with the same message, which ServiceManagerTest expects to be stored
 * unshortened.
 */
package cern.nxcals.ds.importer.metadata.variable;

import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import standin.logging.InMemoryLoggingService;

/**
 * Registers variables, and applies their changes, in the logging service.
 */
@Service
public class VariableRegistrationService {

    private final InMemoryLoggingService loggingService;

    @Autowired
    public VariableRegistrationService(InMemoryLoggingService loggingService) {
        this.loggingService = loggingService;
    }

    /**
     * The variable's id, owner, source and status are not sent.
     */
    public void registerVariable(Variable variable) {
        loggingService.registerVariable(variable.getName(), variable.getUnit(), variable.getDescription());
    }

    /**
     * Throws RenameVariableException when the old name is not registered or the new name is taken.
     */
    public void changeVariable(VariableChange change) {
        try {
            loggingService.renameVariable(change.getOldName(), change.getNewName(), change.getUnit(),
                    change.getDescription());
        } catch (IllegalArgumentException e) {
            throw new RenameVariableException(e.getMessage());
        }
    }
}
