// Small replacement of an outside library (JFrog storage), written from this module's callers.
package org.jfrog.storage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

import javax.sql.DataSource;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Plain JDBC on a {@link DataSource}. Connections are taken through Spring's {@link DataSourceUtils}, so a running
 * Spring transaction is joined. Parameters are bound in order; a {@link Collection} parameter fills the next
 * {@code (#)} placeholder, which becomes {@code (?, ?, …)} with one {@code ?} per element.
 */
public class JdbcHelper {
    private static final Logger log = LoggerFactory.getLogger(JdbcHelper.class);
    private static final String IN_PLACEHOLDER = "(#)";

    private final DataSource dataSource;

    public JdbcHelper(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Runs a query. Closing the returned result set also closes its statement and releases the connection.
     */
    public ResultSet executeSelect(String sql, Object... params) throws SQLException {
        Bound bound = bind(sql, params);
        Connection con = DataSourceUtils.getConnection(dataSource);
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(bound.sql);
            setParams(ps, bound.params);
            log.debug("Executing query: {}", bound.sql);
            ResultSet rs = ps.executeQuery();
            return closingResultSet(rs, ps, con);
        } catch (SQLException | RuntimeException e) {
            closeQuietly(ps);
            DataSourceUtils.releaseConnection(con, dataSource);
            throw e;
        }
    }

    /**
     * Runs an insert, update or delete.
     *
     * @return the number of rows changed
     */
    public int executeUpdate(String sql, Object... params) throws SQLException {
        Bound bound = bind(sql, params);
        Connection con = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = con.prepareStatement(bound.sql)) {
            setParams(ps, bound.params);
            log.debug("Executing update: {}", bound.sql);
            return ps.executeUpdate();
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    /**
     * Runs one statement for many rows as one JDBC batch. Each array holds one row's {@code ?} values in order.
     *
     * @return the number of rows changed, as far as the driver reports it
     */
    public int executeBulkUpdate(String sql, List<Object[]> rows) throws SQLException {
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        Connection con = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Object[] row : rows) {
                setParams(ps, row == null ? List.of() : Arrays.asList(row));
                ps.addBatch();
            }
            log.debug("Executing batch of {} rows: {}", rows.size(), sql);
            int total = 0;
            for (int count : ps.executeBatch()) {
                if (count > 0) {
                    total += count;
                }
            }
            return total;
        } finally {
            DataSourceUtils.releaseConnection(con, dataSource);
        }
    }

    /** The SQL with every {@code (#)} expanded, and the flat list of values to bind. */
    private record Bound(String sql, List<Object> params) {
    }

    private static Bound bind(String sql, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        StringBuilder out = new StringBuilder(sql.length() + 16);
        List<Object> flat = new ArrayList<>();
        int next = 0;
        boolean inQuote = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                inQuote = !inQuote;
                out.append(c);
            } else if (!inQuote && c == '?') {
                if (next >= args.length) {
                    throw new IllegalArgumentException("Too few parameters for the statement: " + sql);
                }
                Object arg = args[next++];
                if (arg instanceof Collection<?>) {
                    throw new IllegalArgumentException("A collection parameter needs a (#) placeholder: " + sql);
                }
                flat.add(arg);
                out.append(c);
            } else if (!inQuote && sql.startsWith(IN_PLACEHOLDER, i)) {
                if (next >= args.length || !(args[next] instanceof Collection<?> values)) {
                    throw new IllegalArgumentException("A (#) placeholder needs a collection parameter: " + sql);
                }
                next++;
                if (values.isEmpty()) {
                    throw new IllegalArgumentException("Empty collection for a (#) placeholder: " + sql);
                }
                out.append('(');
                boolean first = true;
                for (Object value : values) {
                    out.append(first ? "?" : ", ?");
                    first = false;
                    flat.add(value);
                }
                out.append(')');
                i += IN_PLACEHOLDER.length() - 1;
            } else {
                out.append(c);
            }
        }
        if (next != args.length) {
            throw new IllegalArgumentException(
                    "Expected " + next + " parameters but got " + args.length + " for the statement: " + sql);
        }
        return new Bound(out.toString(), flat);
    }

    private static void setParams(PreparedStatement ps, List<Object> values) throws SQLException {
        int index = 1;
        for (Object value : values) {
            setParam(ps, index++, value);
        }
    }

    private static void setParam(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value == null) {
            try {
                ps.setObject(index, null);
            } catch (SQLException e) {
                ps.setNull(index, Types.NULL);
            }
        } else if (value instanceof java.util.Date date && !(value instanceof java.sql.Date)
                && !(value instanceof java.sql.Time) && !(value instanceof Timestamp)) {
            ps.setTimestamp(index, new Timestamp(date.getTime()));
        } else if (value instanceof Enum<?> e) {
            ps.setString(index, e.name());
        } else if (value instanceof Character ch) {
            ps.setString(index, ch.toString());
        } else {
            ps.setObject(index, value);
        }
    }

    /** Wraps the result set so that closing it also closes the statement and releases the connection. */
    private ResultSet closingResultSet(ResultSet rs, Statement statement, Connection con) {
        InvocationHandler handler = new InvocationHandler() {
            private boolean closed;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                switch (method.getName()) {
                    case "close" -> {
                        if (args == null || args.length == 0) {
                            closeAll();
                            return null;
                        }
                    }
                    case "equals" -> {
                        if (args != null && args.length == 1) {
                            return proxy == args[0];
                        }
                    }
                    case "hashCode" -> {
                        if (args == null || args.length == 0) {
                            return System.identityHashCode(proxy);
                        }
                    }
                    default -> {
                    }
                }
                try {
                    return method.invoke(rs, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }

            private synchronized void closeAll() throws SQLException {
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    rs.close();
                } finally {
                    try {
                        statement.close();
                    } finally {
                        DataSourceUtils.releaseConnection(con, dataSource);
                    }
                }
            }
        };
        return (ResultSet) Proxy.newProxyInstance(JdbcHelper.class.getClassLoader(),
                new Class<?>[]{ResultSet.class}, handler);
    }

    private static void closeQuietly(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                log.debug("Could not close statement", e);
            }
        }
    }
}
