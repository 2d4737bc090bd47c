/*
 * Each test empties the five tables, seeds rows through the helpers at the bottom, runs one or two
 * passes through ServiceManager.process, then checks the rows and the logging-service calls.
 * Nothing here clears the in-memory logging service between tests, and each test uses its own name
 * prefix.
 */
package cern.nxcals.ds.importer.metadata.scheduler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.Mockito.verify;

import cern.nxcals.ds.importer.metadata.dao.MetadataDAO;
import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.jdbc.core.JdbcTemplate;

import standin.logging.InMemoryLoggingService;

/**
 * Runs passes of the program, as it is wired, on rows put into the local database.
 */
@SpringBootTest
class MetadataJobsTest {

    @Autowired
    private ServiceManager manager;

    @Autowired
    private MetadataDAO dao;

    @Autowired
    private JdbcTemplate jdbc;

    /** Keeps the scheduled passes out; each test runs its own. */
    @MockBean(name = "metadataExecutor")
    private ScheduledExecutorService metadataExecutor;

    /**
     * A spy over the real bean, so its refusals still happen while its calls are recorded for
     * verify.
     */
    @SpyBean
    private InMemoryLoggingService loggingService;

    @BeforeEach
    void emptyTables() {
        for (String table : List.of("meta_variables", "meta_variable_categories", "meta_hierarchies",
                "meta_hierarchy_variables", "variable_changes")) {
            jdbc.update("delete from " + table);
        }
        // Category 1 is what the variable rows point to; its second value, 10, is the group_id
        // expected on the NEW change in appliesLockedAndErrorChangesInChangeIdOrder.
        jdbc.update("insert into meta_variable_categories values (1, 10)");
    }

    @Test
    void registersTheVariablesToRegister() {
        // Registered in the logging service beforehand, so registering row 1 fails and it keeps
        // REGISTERED_ENTITY.
        loggingService.registerVariable("V.TAKEN", null, null);
        variable(1, "V.TAKEN", "REGISTERED_ENTITY", "Y", false, 1L);
        variable(2, "V.OK", "REGISTERED_ENTITY", "Y", false, 1L);
        // Rows 3 to 5 are not picked up: logging is not required, the variable is obsolete, or
        // there is no data category.
        variable(3, "V.NOT_REQUIRED", "REGISTERED_ENTITY", "N", false, 1L);
        variable(4, "V.OBSOLETE", "REGISTERED_ENTITY", "Y", true, 1L);
        variable(5, "V.NO_CATEGORY", "REGISTERED_ENTITY", "Y", false, null);

        manager.process();

        assertThat(jdbc.queryForList("select variable_name from meta_variables "
                + "where variable_status = 'REGISTERED_VARIABLE'", String.class)).containsExactly("V.OK");
    }

    @Test
    void registersEachPendingHierarchyOnceParentsFirst() {
        // Marked REGISTERED_VARIABLE but never registered in the logging service, so
        // attachVariable throws for every link to it.
        variable(1, "H.UNKNOWN_TO_LOGGING", "REGISTERED_VARIABLE", "Y", false, 1L);
        hierarchy(1, "/R", null);
        hierarchy(2, "/R/A", 1L);
        hierarchy(3, "/R/A/B", 2L);
        hierarchy(4, "/R/C", 1L);
        // Links go in child first; /R/C's link is already registered and /R has none, so only /R/A
        // and /R/A/B are pending.
        link(3, 1, "N");
        link(2, 1, "N");
        link(4, 1, "Y");

        assertThat(dao.getHierarchiesToRegister()).extracting(Hierarchy::getChildNodePath, Hierarchy::getParentNodePath)
                .containsExactly(tuple("/R/A", "/R"), tuple("/R/A/B", "/R/A"));
        // The links can't attach, so the same hierarchies come back on the second pass.
        manager.process();
        manager.process();

        // verify means exactly once, because on the second pass hasNode finds each node and
        // createNode is skipped.
        verify(loggingService).createNode("/R/A", "name /R/A", "description /R/A");
        verify(loggingService).createNode("/R/A/B", "name /R/A/B", "description /R/A/B");
        jdbc.update("update meta_hierarchy_variables set registered_for_logging = 'Y'");
        assertThat(dao.getHierarchiesToRegister()).isEmpty();
    }

    @Test
    void attachesPendingHierarchyVariables() {
        // Still REGISTERED_ENTITY, so its link is not pending before the pass; the pass registers
        // it and then attaches the link.
        variable(1, "L.NEW", "REGISTERED_ENTITY", "Y", false, 1L);
        variable(2, "L.UNKNOWN_TO_LOGGING", "REGISTERED_VARIABLE", "Y", false, 1L);
        variable(3, "L.NOT_REQUIRED", "REGISTERED_VARIABLE", "N", false, 1L);
        variable(4, "L.OBSOLETE", "REGISTERED_VARIABLE", "Y", true, 1L);
        hierarchy(1, "/L", null);
        hierarchy(2, "/L/A", 1L);
        for (long variableId = 1; variableId <= 4; variableId++) {
            link(2, variableId, "N");
        }

        // Before the pass, only L.UNKNOWN_TO_LOGGING qualifies: L.NEW is not yet
        // REGISTERED_VARIABLE, and the other two are not required or are obsolete.
        assertThat(dao.getHierarchyVariablesToRegister()).extracting(HierarchyVariable::getVariableName)
                .containsExactly("L.UNKNOWN_TO_LOGGING");
        manager.process();

        // Link 1 alone is marked, because attaching L.UNKNOWN_TO_LOGGING throws and its link stays
        // N; /L/A must have been created in the same pass for the attach to succeed.
        assertThat(jdbc.queryForList("select variable_id from meta_hierarchy_variables "
                + "where registered_for_logging = 'Y'", Long.class)).containsExactly(1L);
        verify(loggingService).attachVariable("/L/A", "L.NEW");
    }

    @Test
    void appliesLockedAndErrorChangesInChangeIdOrder() {
        variable(1, "C.FIRST", "REGISTERED_ENTITY", "Y", false, 1L);
        variable(2, "C.SECOND", "REGISTERED_ENTITY", "Y", false, 1L);
        // Change 1 comes first, while C.FIRST still has its name, so it finds the name taken.
        change(5, "C.SECOND", "C.OTHER", "NEW");
        change(4, "C.FIRST", "C.GONE", "DONE");
        change(3, "C.FIRST", "C.RENAMED", "LOCKED");
        change(2, "C.MISSING", "C.ANY", "ERROR");
        // Inserted in reverse id order, so insert order can't stand in for change_id order.
        change(1, "C.SECOND", "C.FIRST", "LOCKED");

        manager.process();

        // concat_ws skips nulls, so C.SECOND shows no unit or description; the applied rename
        // takes the new unit and description and sets locked to N, while the variable whose change
        // failed stays Y.
        assertThat(jdbc.queryForList("select concat_ws(' | ', variable_name, unit, description, locked) "
                + "from meta_variables order by variable_id", String.class))
                .containsExactly("C.RENAMED | unit C.RENAMED | description C.RENAMED | N", "C.SECOND | Y");
        // Errors carry the logging service's message and a status time; change 4 was already DONE
        // and is left untouched, and change 5 stays NEW but gets group_id 10 from category 1.
        assertThat(jdbc.queryForList("select concat_ws(' | ', change_id, status, error_msg, status_at_utc is not null, "
                + "group_id) from variable_changes order by change_id", String.class)).containsExactly(
                        "1 | ERROR | Variable name C.FIRST is taken | t",
                        "2 | ERROR | Variable C.MISSING is not registered | t",
                        "3 | DONE | t", "4 | DONE | f", "5 | NEW | f | 10");
    }

    /**
     * Every row starts locked 'Y'; an obsolete row gets obsolete_since_utc at the epoch, and a
     * null categoryId leaves the category empty.
     */
    private void variable(long id, String name, String status, String loggingRequired, boolean obsolete,
            Long categoryId) {
        jdbc.update("insert into meta_variables (variable_id, variable_name, variable_status, logging_required, "
                + "obsolete_since_utc, data_category_id, locked) values (?, ?, ?, ?, ?, ?, 'Y')",
                id, name, status, loggingRequired, obsolete ? new Timestamp(0) : null, categoryId);
    }

    /**
     * Values go by position: id, name, path, description, parent id, with name and description
     * built from the path.
     */
    private void hierarchy(long id, String path, Long parentId) {
        jdbc.update("insert into meta_hierarchies values (?, ?, ?, ?, ?)", id, "name " + path, path,
                "description " + path, parentId);
    }

    /**
     * Values go by position: hierarchy id, variable id, then the registered flag, 'Y' or 'N'.
     */
    private void link(long hierarchyId, long variableId, String registered) {
        jdbc.update("insert into meta_hierarchy_variables values (?, ?, ?)", hierarchyId, variableId, registered);
    }

    /**
     * Unit and description are built from the new name, which is how the expected meta_variables
     * row is predicted.
     */
    private void change(long id, String oldName, String newName, String status) {
        jdbc.update("insert into variable_changes (change_id, old_name, new_name, new_unit, new_description, status) "
                + "values (?, ?, ?, ?, ?, ?)", id, oldName, newName, "unit " + newName, "description " + newName, status);
    }
}
