/*
 * Tests ServiceManager.process with Mockito mocks only, with no Spring context or database;
 * unstubbed DAO reads return Mockito's empty collections, so a pass only meets the data a test
 * stubs.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.HierarchyRegistrationService;
import cern.nxcals.ds.importer.metadata.status.model.ProcessStatusListener;
import cern.nxcals.ds.importer.metadata.variable.VariableRegistrationService;
import cern.nxcals.ds.importer.metadata.variable.exception.RenameVariableException;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class ServiceManagerTest {

    private final MetadataDAO dao = mock(MetadataDAO.class);
    private final VariableRegistrationService variableService = mock(VariableRegistrationService.class);
    private final ProcessStatusListener listener = mock(ProcessStatusListener.class);
    /**
     * Only the DAO, variable service and listener are kept for verification; the hierarchy service
     * and executor are throwaway mocks.
     */
    private final ServiceManager manager = new ServiceManager(dao, variableService,
            mock(HierarchyRegistrationService.class), mock(ScheduledExecutorService.class), listener,
            Clock.systemUTC());

    @Test
    void renameMessageIsStoredAsItIsAndOtherMessagesAreAbbreviatedTo4000() {
        VariableChange rename = VariableChange.builder().changeId(1).oldName("A").newName("B").build();
        VariableChange other = VariableChange.builder().changeId(2).oldName("C").newName("D").build();
        // At 5000 characters, longer than the 4000 kept for failures other than renames.
        String longMessage = "x".repeat(5000);
        when(dao.getVariableChanges()).thenReturn(List.of(rename, other));
        doThrow(new RenameVariableException(longMessage)).when(variableService).changeVariable(rename);
        doThrow(new IllegalStateException(longMessage)).when(variableService).changeVariable(other);

        manager.process();

        @SuppressWarnings("unchecked")
        ArgumentCaptor<Collection<VariableUpdate>> updates = ArgumentCaptor.forClass(Collection.class);
        // verify also asserts that updateVariableChanges ran once, with the outcomes of both
        // changes in one batch.
        verify(dao).updateVariableChanges(updates.capture());
        List<VariableUpdate> written = new ArrayList<>(updates.getValue());
        // Order follows getVariableChanges: index 0 is the rename and keeps its whole message,
        // while the IllegalStateException's message is cut to 4000 characters ending in "...",
        // that is 3997 x's and the ellipsis.
        assertThat(written.get(0).getErrorMsg()).isEqualTo(longMessage);
        assertThat(written.get(1).getErrorMsg()).hasSize(4000).endsWith("...");
        // Both carry a message, so VariableUpdate.getStatus gives ERROR for each.
        assertThat(written).extracting(VariableUpdate::getStatus).containsOnly("ERROR");
    }

    @Test
    void daoFailureEndsThePassAndFinishStillRuns() {
        when(dao.getVariablesToRegister()).thenThrow(new IllegalStateException("database down"));

        manager.process();

        // The hierarchy and change reads come later in a pass and are skipped once the variable
        // read fails, yet the listener still hears that the pass finished.
        verify(dao, never()).getHierarchiesToRegister();
        verify(dao, never()).getVariableChanges();
        verify(listener).onProcessingFinish();
    }
}
