package cern.nxcals.ds.importer.metadata;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import standin.logging.InMemoryLoggingService;

/**
 * Starts the metadata importer; its scheduler thread keeps it running until it is stopped.
 */
@SpringBootApplication
public class MetadataImporterApplication {

    public static void main(String[] args) {
        SpringApplication.run(MetadataImporterApplication.class, args);
    }

    /**
     * One instance serves both registration services, so what they register lasts only as long as
     * this context.
     */
    @Bean
    public InMemoryLoggingService loggingService() {
        return new InMemoryLoggingService();
    }
}
