/*
 * Unchecked, message-only failure of one rename, raised from the logging service's refusal.
 */
package cern.nxcals.ds.importer.metadata.variable.exception;

public class RenameVariableException extends RuntimeException {

    public RenameVariableException(String message) {
        super(message);
    }
}
