/*
 * Immutable pending rename, identified by changeId, carrying the new unit and description.
 */
package cern.nxcals.ds.importer.metadata.variable.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class VariableChange {
    long changeId;
    String oldName;
    String newName;
    String unit;
    String description;
}
