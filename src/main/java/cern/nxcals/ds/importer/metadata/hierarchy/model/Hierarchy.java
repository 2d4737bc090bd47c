/*
 * Immutable hierarchy to register; childNodePath is the path of the node created.
 */
package cern.nxcals.ds.importer.metadata.hierarchy.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Hierarchy {
    String name;
    String parentNodePath;
    String childNodePath;
    String description;
}
