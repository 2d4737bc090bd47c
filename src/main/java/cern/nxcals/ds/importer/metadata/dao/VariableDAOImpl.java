/*
 * Applies pending variable changes to meta_variables and tracks variables through logging
 * registration, all through one NamedParameterJdbcTemplate. For changes, getVariableChanges reads
 * rows in status LOCKED or ERROR. The caller turns each row into a VariableUpdate with a result
 * status and passes the updates to updateVariableChanges. That method writes the renames, records
 * every status and then fills missing group ids. For registration, getVariablesToRegister reads
 * variables in status REGISTERED_ENTITY. updateRegisteredVariables promotes only those the caller
 * moved to REGISTERED_VARIABLE, which makes their hierarchy links visible to HierarchyDAOImpl.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.common.model.VariableChangeStatus;
import cern.nxcals.ds.importer.common.model.VariableStatus;
import cern.nxcals.ds.importer.metadata.variable.model.Variable;
import cern.nxcals.ds.importer.metadata.variable.model.VariableChange;
import cern.nxcals.ds.importer.metadata.variable.model.VariableUpdate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository
public class VariableDAOImpl implements VariableDAO {
    private static final ChangeMapper CHANGE_MAPPER = new ChangeMapper();
    private static final VariableMapper VARIABLE_MAPPER = new VariableMapper();

    /**
     * NamedParameterJdbcTemplate expands :statuses into one placeholder per list element. Ordering
     * by change_id returns changes in the order of their ids.
     */
    private static final String GET_VARIABLE_CHANGES =
            "select change_id, old_name, new_name, new_unit, new_description "
                    + "  from variable_changes "
                    + " where status in (:statuses) order by change_id";

    /**
     * :change.changeId is a nested bean path, read from the change property of each
     * VariableUpdate, while :status, :errorMsg and :at come from the update itself.
     */
    private static final String UPDATE_VARIABLE_CHANGES =
            "update variable_changes "
                    + "   set status = :status "
                    + "      ,error_msg = :errorMsg "
                    + "     ,status_at_utc = :at where change_id = :change.changeId";

    /**
     * Rows are matched by the old name and unlocked. A change whose old name matches no row
     * updates nothing and raises no error.
     */
    private static final String UPDATE_VARIABLE =
            "update meta_variables "
                    + "   set variable_name = :change.newName "
                    + "      ,unit = :change.unit "
                    + "     ,description = :change.description "
                    + "     ,locked = 'N' where variable_name = :change.oldName";

    /**
     * This statement has no parameters, so the batch runs it once per update. With 3 updates it
     * runs 3 times, and after the first run it only touches NEW rows whose group_id is still null.
     */
    private static final String UPDATE_VARIABLE_CHANGE_METADATA =
            "update variable_changes t1 "
                    + "  set group_id = ("
                    + "         select data_transfer_group_id "
                    + "          from meta_variable_categories t2 "
                    + "          join meta_variables t3 on (t3.data_category_id = t2.data_category_id) "
                    + "         where t3.variable_name = t1.old_name"
                    + ") where status = 'NEW' "
                    + "  and group_id is null";

    /**
     * The join keeps only variables whose data_category_id matches a category row, although no
     * category column is selected.
     */
    private static final String GET_VARIABLES_TO_REGISTER =
            "select mv.variable_id, mv.variable_name, mv.owner, mv.unit, mv.description, mv.rdb_source, mv.variable_status "
                    + "from meta_variables mv join meta_variable_categories mvc on (mv.data_category_id = mvc.data_category_id) "
                    + "where mv.logging_required = 'Y' and mv.variable_status = 'REGISTERED_ENTITY' and mv.obsolete_since_utc is null";

    private static final String UPDATE_REGISTERED_VARIABLE =
            "update meta_variables set variable_status = 'REGISTERED_VARIABLE' where variable_id = :id";

    private final NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    public VariableDAOImpl(NamedParameterJdbcTemplate template) {
        this.jdbcTemplate = template;
    }

    @Override
    public Collection<VariableChange> getVariableChanges() {
        return jdbcTemplate
                .query(GET_VARIABLE_CHANGES,
                        Collections.singletonMap("statuses",
                                Arrays.asList(VariableChangeStatus.LOCKED.name(), VariableChangeStatus.ERROR.name())),
                        CHANGE_MAPPER);
    }

    @Override
    public void updateVariableChanges(Collection<VariableUpdate> updates) {
        // CollectionUtils.isEmpty covers both null and empty input, so nothing is written then.
        if (CollectionUtils.isEmpty(updates)) {
            return;
        }

        // Renames are written first and limited to DONE updates, and every status is recorded
        // after them. For example, with one DONE update and one ERROR update, the first batch
        // holds 1 entry and the second holds 2.
        batchUpdateOf(() -> updates.stream()
                .filter(u -> VariableChangeStatus.DONE.name().equals(u.getStatus()))
                .collect(Collectors.toList()), UPDATE_VARIABLE);

        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGES);
        batchUpdateOf(() -> updates, UPDATE_VARIABLE_CHANGE_METADATA);
    }

    /**
     * The supplier defers building the filtered collection until the batch runs. An empty or null
     * result skips the database call.
     */
    private <T> void batchUpdateOf(Supplier<Collection<T>> supplier, String query) {
        Collection<T> data = supplier.get();
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Each element becomes a bean-property parameter source, so the named parameters in the
        // query must match the element's properties.
        SqlParameterSource[] paramSource = SqlParameterSourceUtils.createBatch(data.toArray());
        jdbcTemplate.batchUpdate(query, paramSource);
    }

    @Override
    public Collection<Variable> getVariablesToRegister() {
        return jdbcTemplate.query(GET_VARIABLES_TO_REGISTER, VARIABLE_MAPPER);
    }

    @Override
    public void updateRegisteredVariables(Collection<Variable> variables) {
        // Only variables whose status the caller set to REGISTERED_VARIABLE are written back, and
        // the rest stay REGISTERED_ENTITY for the next read.
        batchUpdateOf(() -> variables.stream()
                .filter(v -> VariableStatus.REGISTERED_VARIABLE.equals(v.getStatus()))
                .collect(Collectors.toList()), UPDATE_REGISTERED_VARIABLE);
    }

    private static class ChangeMapper implements RowMapper<VariableChange> {
        @Override
        public VariableChange mapRow(ResultSet rs, int rowNum) throws SQLException {
            // new_unit and new_description fill the unit and description properties, which
            // UPDATE_VARIABLE reads as :change.unit and :change.description.
            return VariableChange.builder().changeId(rs.getLong("change_id"))
                    .oldName(rs.getString("old_name"))
                    .newName(rs.getString("new_name"))
                    .unit(rs.getString("new_unit"))
                    .description(rs.getString("new_description")).build();
        }
    }

    private static class VariableMapper implements RowMapper<Variable> {
        @Override
        public Variable mapRow(ResultSet rs, int rowNum) throws SQLException {
            // valueOf throws IllegalArgumentException for a status text that matches no
            // VariableStatus constant. The query only returns rows with 'REGISTERED_ENTITY'.
            return Variable.builder()
                    .id(rs.getLong("variable_id"))
                    .name(rs.getString("variable_name"))
                    .owner(rs.getString("owner"))
                    .unit(rs.getString("unit"))
                    .description(rs.getString("description"))
                    .source(rs.getString("rdb_source"))
                    .status(VariableStatus.valueOf(rs.getString("variable_status"))).build();
        }
    }

}
