/*
 * Runs the metadata import on a fixed schedule. Each pass pulls pending variables, hierarchies,
 * hierarchy-variable links and variable changes from the DAO, hands each item to the registration
 * services, and then writes the results back through the DAO. Within process() the four steps run
 * in a fixed order, between the listener's start and finish callbacks. A failure on one item is
 * logged and does not stop the rest of its batch. All variable changes in a pass are stamped with
 * one instant from the injected clock, so tests can fix the time.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Starts and manages the periodic metadata processing
 */
@Component
public class ServiceManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceManager.class);

    private final MetadataDAO metadataDAO;

    private final VariableRegistrationService variableService;

    private final HierarchyRegistrationService hierarchyService;

    private final ScheduledExecutorService executor;
    private final ProcessStatusListener processStatusListener;
    private final Clock clock;

    @Value("${winccoa.metadata.service.check.seconds:120}")
    private int schedulerDelay;

    @Autowired
    public ServiceManager(MetadataDAO metadataDAO,
            VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService,
            @Qualifier("metadataExecutor") ScheduledExecutorService executor,
            ProcessStatusListener processStatusListener) {
        // Only clock.instant() is ever read, so the default zone has no effect on the stored
        // timestamps.
        this(metadataDAO, variableService, hierarchyService, executor, processStatusListener,
                Clock.systemDefaultZone());

    }

    @VisibleForTesting
    ServiceManager(MetadataDAO metadataDAO, VariableRegistrationService variableService,
            HierarchyRegistrationService hierarchyService, ScheduledExecutorService executor,
            ProcessStatusListener processStatusListener, Clock clock) {
        this.metadataDAO = Objects.requireNonNull(metadataDAO);
        this.variableService = Objects.requireNonNull(variableService);
        this.hierarchyService = Objects.requireNonNull(hierarchyService);
        this.executor = Objects.requireNonNull(executor);
        // The listener is the only dependency not checked for null. shutdown() tests it before
        // calling it.
        this.processStatusListener = processStatusListener;
        this.clock = Objects.requireNonNull(clock);

    }

    /**
     * Run the service
     */
    @PostConstruct
    public void run() {
        // The first pass starts immediately (delay 0), and the next ones start every
        // schedulerDelay seconds. The catch is needed because an exception escaping a periodic
        // task cancels all later runs. If a pass overruns, the next one starts late rather than
        // running alongside it.
        this.executor.scheduleAtFixedRate(() -> {
            try {
                process();
            } catch (Exception e) {
                log.error("Error while processing metadata", e);
            }
        }, 0, schedulerDelay, TimeUnit.SECONDS);
    }

    @PreDestroy
    public void shutdown() {
        if (this.processStatusListener != null) {
            this.processStatusListener.onShutdown();
        }
    }

    @VisibleForTesting
    void process() {
        try {
            // An exception thrown from one step skips the later steps until the next pass. The
            // finally block still reports that the pass finished.
            processStatusListener.onProcessingStart();
            registerVariables();
            registerHierarchies();
            registerHierarchyVariables();
            processVariableChanges();
        } catch (Exception e) {
            log.error("Exception processing metadata", e);
        } finally {
            processStatusListener.onProcessingFinish();
        }

    }

    private void registerVariables() {
        Collection<Variable> variables = metadataDAO.getVariablesToRegister();
        // An empty or null batch returns early, so the DAO is not called to write anything back.
        if (CollectionUtils.isEmpty(variables)) {
            log.debug("No variables to register detected");
            return;
        }

        for (Variable variable : variables) {
            log.info("Registering variable: {}", variable);
            try {
                variableService.registerVariable(variable);
                // Only variables registered without error get REGISTERED_VARIABLE. Failed ones
                // keep their status, and the whole batch, failures included, still goes to
                // updateRegisteredVariables.
                variable.setStatus(VariableStatus.REGISTERED_VARIABLE);
            } catch (Exception e) {
                log.error("Exception registering variable {}", variable.getName(), e);
            }
        }
        metadataDAO.updateRegisteredVariables(variables);
    }

    private void registerHierarchies() {
        Collection<Hierarchy> hierarchies = metadataDAO.getHierarchiesToRegister();
        if (CollectionUtils.isEmpty(hierarchies)) {
            log.debug("No hierarchies to register detected");
            return;
        }

        // Unlike the other steps, this one writes no result back to the DAO. Hierarchies are only
        // passed to the service.
        for (Hierarchy hierarchy : hierarchies) {
            log.info("Registering hierarchy {}", hierarchy);
            try {
                hierarchyService.registerHierarchy(hierarchy);
            } catch (Exception e) {
                log.error("Exception registering hierarchy {}", hierarchy.getName(), e);
            }
        }
    }

    private void registerHierarchyVariables() {
        Collection<HierarchyVariable> hierVars = metadataDAO.getHierarchyVariablesToRegister();
        if (CollectionUtils.isEmpty(hierVars)) {
            log.debug("No hierarchy variables to register detected");
            return;
        }

        for (HierarchyVariable hierVar : hierVars) {
            try {
                log.info("Registering hierarchy variable {}", hierVar);
                hierarchyService.registerHierarchyVariable(hierVar);
            } catch (Exception e) {
                log.error("Exception registering hierarchy variable (varId: {}, hierId: {})", hierVar.getVariableId(),
                        hierVar.getHierarchyId(), e);
            }
        }
        // The full collection is written back whether or not each link registered. This step sets
        // no per-item success marker.
        metadataDAO.updateRegisteredHierarchyVariables(hierVars);

    }

    private void processVariableChanges() {
        Collection<VariableChange> changes = metadataDAO.getVariableChanges();

        if (CollectionUtils.isEmpty(changes)) {
            log.debug("No variable changes detected");
            return;
        }

        log.info("Detected {} variable changes to be made", changes.size());

        // The instant is taken once before mapping, so every update in the batch carries the same
        // timestamp.
        Instant at = this.clock.instant();

        // Every change yields exactly one update, including failed ones, so the DAO receives one
        // record per detected change. The LinkedList keeps the changes' original order.
        List<VariableUpdate> updates = changes.stream().map(change -> updateVariable(change, at))
                .collect(Collectors.toCollection(LinkedList::new));

        metadataDAO.updateVariableChanges(updates);

    }

    /**
     * The returned update always holds the change and the timestamp. errorMsg is set only when
     * changeVariable throws.
     */
    private VariableUpdate updateVariable(VariableChange change, Instant at) {
        VariableUpdate.VariableUpdateBuilder builder = VariableUpdate.builder().change(change)
                .at(Timestamp.from(at));

        try {
            variableService.changeVariable(change);
        } catch (RenameVariableException e) {
            log.error("Error while changing variable definition {}", e);
            builder.errorMsg(e.getMessage());
        } catch (Exception e) {
            log.error("Error while changing variable definition {}", e);
            builder.errorMsg(StringUtils.abbreviate(e.getMessage(), 4000));
        }

        return builder.build();
    }
}
