/*
 * Reads hierarchy nodes and hierarchy-variable links that are still flagged as not registered for
 * logging, and later marks links as registered. A caller reads the nodes with
 * getHierarchiesToRegister and the links with getHierarchyVariablesToRegister, registers them
 * elsewhere and sets the registered flag on each HierarchyVariable. It then passes the links back
 * to updateRegisteredHierarchyVariables. Links whose flag is not set keep 'N' in the table and
 * come back from the next read. Every method shares one injected NamedParameterJdbcTemplate and
 * stateless static row mappers.
 */
package cern.nxcals.ds.importer.metadata.dao;

import cern.nxcals.ds.importer.metadata.hierarchy.model.Hierarchy;
import cern.nxcals.ds.importer.metadata.hierarchy.model.HierarchyVariable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSourceUtils;
import org.springframework.stereotype.Component;

@Component
public class HierarchyDAOImpl implements HierarchyDAO {
    /**
     * Collects the hierarchies that have at least one link still flagged 'N'. It then walks upward
     * with connect by from each such node through its ancestors. The inner join pairs every node
     * with its parent to get parent_node_path, so a node without a parent row gives no row.
     * Distinct removes ancestors reached from several nodes. Ordering by child_node_path puts a
     * path before any longer path it prefixes, for example "/A" before "/A/B".
     */
    private static final String UNREGISTERED_HIERARCHIES_QUERY =
            "with unregistered_hiers as ("
                    + "  select distinct hierarchy_id "
                    + "  from meta_hierarchy_variables mhv "
                    + "  where mhv.registered_for_logging = 'N' "
                    + "), "
                    + "tree as ("
                    + "   select child_h.hierarchy_name, parent_h.node_path parent_node_path, child_h.description, "
                    + "   child_h.node_path child_node_path, child_h.hierarchy_id "
                    + "  from meta_hierarchies child_h "
                    + "  join meta_hierarchies parent_h on (child_h.parent_id = parent_h.hierarchy_id) "
                    + "  start with child_h.hierarchy_id in (select hierarchy_id from unregistered_hiers) "
                    + "  connect by child_h.hierarchy_id = prior child_h.parent_id "
                    + ") "
                    + "select distinct hierarchy_name, parent_node_path, description, child_node_path from tree order by child_node_path";

    /**
     * Returns only links whose variable needs logging, is not obsolete and already has status
     * REGISTERED_VARIABLE. VariableDAOImpl.updateRegisteredVariables sets that status, so a link
     * appears here only after its variable has been registered.
     */
    private static final String HIERARCHY_VARIABLE_QUERY =
            "select mv.variable_id, mv.variable_name, mh.hierarchy_id, mh.node_path "
                    + "from meta_hierarchy_variables mhv "
                    + "join meta_variables mv on (mv.variable_id = mhv.variable_id) "
                    + "join meta_hierarchies mh on (mh.hierarchy_id = mhv.hierarchy_id) "
                    + "where mv.logging_required = 'Y' and mhv.registered_for_logging = 'N' "
                    + "and mv.variable_status = 'REGISTERED_VARIABLE' and mv.obsolete_since_utc is null";

    /**
     * The :hierarchyId and :variableId parameters are read from the bean properties of each
     * HierarchyVariable in the batch.
     */
    private static final String HIERARCHY_VARIABLE_UPDATE =
            "update meta_hierarchy_variables "
                    + "set registered_for_logging = 'Y' "
                    + "where hierarchy_id = :hierarchyId "
                    + "and variable_id = :variableId";

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Both mappers hold no state, so one static instance of each serves every query.
     */
    private static final HierarchyRowMapper HIERARCHY_ROW_MAPPER = new HierarchyRowMapper();

    private static final HierarchyVariableRowMapper HIERARCHY_VARIABLE_ROW_MAPPER = new HierarchyVariableRowMapper();

    @Override
    public Collection<Hierarchy> getHierarchiesToRegister() {
        return jdbcTemplate.query(UNREGISTERED_HIERARCHIES_QUERY, HIERARCHY_ROW_MAPPER);
    }

    @Override
    public Collection<HierarchyVariable> getHierarchyVariablesToRegister() {
        return jdbcTemplate.query(HIERARCHY_VARIABLE_QUERY, HIERARCHY_VARIABLE_ROW_MAPPER);
    }

    @Override
    public void updateRegisteredHierarchyVariables(Collection<HierarchyVariable> hierVars) {
        // Only links flagged as registered are written, and the rest stay 'N' for a later run.
        List<HierarchyVariable> registered = hierVars.stream().filter(HierarchyVariable::isRegistered)
                .collect(Collectors.toList());
        // Each HierarchyVariable becomes a bean-property parameter source, giving one batch entry
        // per registered link.
        SqlParameterSource[] paramSource = SqlParameterSourceUtils.createBatch(registered);
        jdbcTemplate.batchUpdate(HIERARCHY_VARIABLE_UPDATE, paramSource);
    }

    private static class HierarchyRowMapper implements RowMapper<Hierarchy> {
        @Override
        public Hierarchy mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The outer select returns no hierarchy_id, so a Hierarchy built here carries its
            // name, paths and description but no id.
            return Hierarchy.builder().name(rs.getString("hierarchy_name"))
                    .parentNodePath(rs.getString("parent_node_path"))
                    .childNodePath(rs.getString("child_node_path"))
                    .description(rs.getString("description")).build();
        }
    }

    private static class HierarchyVariableRowMapper implements RowMapper<HierarchyVariable> {
        @Override
        public HierarchyVariable mapRow(ResultSet rs, int rowNum) throws SQLException {
            return HierarchyVariable.builder().variableId(rs.getLong("variable_id"))
                    .variableName(rs.getString("variable_name"))
                    .hierarchyId(rs.getLong("hierarchy_id"))
                    .nodePath(rs.getString("node_path")).build();
        }
    }

}
