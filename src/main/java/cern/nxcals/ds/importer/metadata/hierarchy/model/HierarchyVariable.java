/*
 * Mutable link between a variable and a hierarchy node; registerHierarchyVariable sets registered
 * once attachVariable succeeds.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class HierarchyVariable {
    private long variableId;
    private String variableName;
    private long hierarchyId;
    private String nodePath;
    private boolean registered;
}
