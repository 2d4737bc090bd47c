package cern.nxcals.ds.importer.common.model;

/**
 * Stored by name in variable_changes.status.
 */
public enum VariableChangeStatus {
    /**
     * Renaming a constant breaks rows already stored under the old name.
     */
    LOCKED,
    ERROR,
    DONE
}
