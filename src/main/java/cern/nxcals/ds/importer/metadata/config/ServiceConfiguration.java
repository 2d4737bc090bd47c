/*
 * Provides a single-threaded scheduled executor as a Spring bean, whose threads are named from the
 * pattern metadata-updater-%d.
 */
package cern.nxcals.ds.importer.metadata.config;

import cern.nxcals.ds.importer.common.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfiguration {

    /**
     * Spring calls shutdown when the context closes, so the executor accepts no new tasks after
     * that.
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService metadataExecutor() {
        return Executors
                .newSingleThreadScheduledExecutor(Utils.createThreadFactory("metadata-updater-%d"));
    }
}
