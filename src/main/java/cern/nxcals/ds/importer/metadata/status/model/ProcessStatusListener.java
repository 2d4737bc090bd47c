package cern.nxcals.ds.importer.metadata.status.model;

/**
 * Told when each metadata pass starts and finishes, and when the service shuts down.
 */
public interface ProcessStatusListener {

    void onProcessingStart();

    /**
     * Called even when a pass ends on a failure.
     */
    void onProcessingFinish();

    void onShutdown();
}
