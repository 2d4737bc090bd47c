package standin.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Oracle metadata database, which this machine lacks. A URL such as
 * jdbc:connectby:postgresql://localhost:5432/test opens the PostgreSQL connection that follows the
 * prefix; in the SQL handed to prepareStatement, a hierarchical query
 * (select LIST from FROM start with S connect by A = prior B) becomes a recursive query that
 * returns the same rows. Any other SQL passes unchanged.
 */
public class ConnectByDriver implements Driver {

    private static final String PREFIX = "jdbc:connectby:";

    /**
     * Only A = prior B is matched; Oracle also takes prior on the left, which passes here
     * unchanged.
     */
    private static final Pattern HIERARCHICAL_QUERY = Pattern.compile(
            "select\\s+((?:(?!select\\b).)*?)\\s+from\\s+((?:(?!select\\b).)*?)\\s+start\\s+with\\s+(.*?)"
                    + "\\s+connect\\s+by\\s+([\\w.]+)\\s*=\\s*prior\\s+([\\w.]+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The alias that follows each table of the FROM clause. */
    private static final Pattern TABLE_ALIAS = Pattern.compile("(?:^|\\bjoin\\s+)[\\w.]+\\s+(\\w+)",
            Pattern.CASE_INSENSITIVE);

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("prepareStatement")) {
                        args[0] = rewrite((String) args[0]);
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * The recursive part carries the ctid of each table's row and the value of B, so the rows of
     * the hierarchy are joined back to the tables for LIST.
     */
    private static String rewrite(String sql) {
        Matcher query = HIERARCHICAL_QUERY.matcher(sql);
        if (!query.find()) {
            return sql;
        }
        String from = query.group(2);
        List<String> ctids = new ArrayList<>();
        List<String> joinBack = new ArrayList<>();
        Matcher alias = TABLE_ALIAS.matcher(from);
        while (alias.find()) {
            String name = alias.group(1);
            ctids.add(name + ".ctid " + name + "_ctid");
            joinBack.add(name + ".ctid = connect_by." + name + "_ctid");
        }
        String carried = String.join(", ", ctids) + ", " + query.group(5) + " prior_value";
        // A cycle in the data makes this recursion run without end, unlike Oracle, which stops a
        // CONNECT BY loop with an error.
        String recursive = "with recursive connect_by as (select " + carried + " from " + from
                + " where " + query.group(3) + " union all select " + carried + " from " + from
                + " join connect_by on (" + query.group(4) + " = connect_by.prior_value)) select "
                + query.group(1) + " from " + from + " join connect_by on ("
                + String.join(" and ", joinBack) + ")";
        return sql.substring(0, query.start()) + recursive + sql.substring(query.end());
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
