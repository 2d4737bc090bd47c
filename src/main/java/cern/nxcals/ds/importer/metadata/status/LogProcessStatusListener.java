/*
 * Writes one INFO line through SLF4J for each ProcessStatusListener event;
 * MetadataImporterApplicationTest searches the captured output for these texts, so changing their
 * wording breaks its checks.
 */
package cern.nxcals.ds.importer.metadata.status;

import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reports the process status in the log.
 */
@Component
public class LogProcessStatusListener implements ProcessStatusListener {

    private static final Logger log = LoggerFactory.getLogger(LogProcessStatusListener.class);

    @Override
    public void onProcessingStart() {
        log.info("Metadata processing started");
    }

    @Override
    public void onProcessingFinish() {
        log.info("Metadata processing finished");
    }

    @Override
    public void onShutdown() {
        // The test asserts this exact text after the context closes.
        log.info("Metadata service shutting down");
    }
}
