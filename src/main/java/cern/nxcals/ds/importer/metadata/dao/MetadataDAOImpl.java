/*
 * Lombok generates each VariableDAO and HierarchyDAO method here as a one-line forward to the
 * field of that type, so the class adds no logic of its own; Spring builds it from the two DAO
 * beans through the constructor.
 */
package cern.nxcals.ds.importer.metadata.dao;

import lombok.experimental.Delegate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Hands each call to the variable or the hierarchy DAO.
 */
@Repository
public class MetadataDAOImpl implements MetadataDAO {

    @Delegate(types = VariableDAO.class)
    private final VariableDAO variableDAO;

    @Delegate(types = HierarchyDAO.class)
    private final HierarchyDAO hierarchyDAO;

    @Autowired
    public MetadataDAOImpl(VariableDAO variableDAO, HierarchyDAO hierarchyDAO) {
        this.variableDAO = variableDAO;
        this.hierarchyDAO = hierarchyDAO;
    }
}
