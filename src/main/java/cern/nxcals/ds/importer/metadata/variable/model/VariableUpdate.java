package cern.nxcals.ds.importer.metadata.variable.model;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;

import java.sql.Timestamp;

import lombok.Builder;
import lombok.Value;

/**
 * The outcome of one change, read as bean properties by the DAO's update statements.
 */
@Value
@Builder
public class VariableUpdate {
    VariableChange change;
    Timestamp at;
    String errorMsg;

    /**
     * A change that left no error message was applied.
     */
    public String getStatus() {
        // Only a null message yields DONE; the enum name, e.g. "ERROR", is what gets stored.
        return (errorMsg == null ? VariableChangeStatus.DONE : VariableChangeStatus.ERROR).name();
    }
}
