package cern.nxcals.ds.importer.metadata.dao;

/**
 * All the metadata the service reads and writes back, variables and hierarchies alike.
 */
public interface MetadataDAO extends VariableDAO, HierarchyDAO {
}
