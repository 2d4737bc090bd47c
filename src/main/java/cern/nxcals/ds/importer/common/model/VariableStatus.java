package cern.nxcals.ds.importer.common.model;

/**
 * Stored by name in meta_variables.variable_status.
 */
public enum VariableStatus {
    /**
     * A variable moves here once the logging service accepts its name.
     */
    REGISTERED_ENTITY,
    REGISTERED_VARIABLE
}
