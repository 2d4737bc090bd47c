/*
 * Starts the whole application with a one-second period, then checks that passes run on a
 * non-daemon scheduler thread and that closing the context shuts the executor down.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.assertj.core.api.Assertions.assertThat;

import cern.nxcals.ds.importer.metadata.MetadataImporterApplication;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

@ExtendWith(OutputCaptureExtension.class)
class MetadataImporterApplicationTest {

    @Test
    void passesRunEveryPeriodOnTheSchedulerThreadUntilTheProgramStops(CapturedOutput output) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(MetadataImporterApplication.class,
                "--winccoa.metadata.service.check.seconds=1");
        ScheduledExecutorService executor = context.getBean("metadataExecutor", ScheduledExecutorService.class);
        // Polls every 100 ms for at most about 10 seconds until two passes have finished; if that
        // never happens, the pattern check below fails.
        for (int i = 0; i < 100 && StringUtils.countOccurrencesOf(output.getOut(), "processing finished") < 2; i++) {
            Thread.sleep(100);
        }
        assertThat(Thread.getAllStackTraces().keySet())
                .anyMatch(thread -> thread.getName().equals("metadata-updater-0") && !thread.isDaemon());

        context.close();

        // (?s) lets .* cross lines, and the group must match twice, each time the thread name
        // followed by a start and then a finish.
        assertThat(output.getOut()).containsPattern("(?s)(updater-0.*processing started.*processing finished.*){2}")
                .contains("Metadata service shutting down");
        assertThat(executor.isShutdown()).isTrue();
    }
}
