/*
 * Reads the hierarchies and hierarchy-variable links that still need registering in the logging
 * service, and records the links that were attached.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import java.util.Collection;

public interface HierarchyDAO {

    Collection<Hierarchy> getHierarchiesToRegister();

    Collection<HierarchyVariable> getHierarchyVariablesToRegister();

    void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars);
}
