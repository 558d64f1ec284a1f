// Replacement for the base library's JDBC helper: parameterised statements with explicit java.sql.Types.
package kd.isc.iscb.util.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public final class DbUtil {
	public static ObjectReader<DataRow> executeQuery(Connection cn, String sql, List<?> values, List<Integer> types) {
		return query(cn, sql, values, types, 0);
	}

	public static ObjectReader<DataRow> executeQuery(JdbcConnectionWrapper cn, String sql, List<?> values,
			List<Integer> types, int bufferSize) {
		return query(cn.getConnection(), sql, values, types, bufferSize);
	}

	public static List<DataRow> executeList(Connection cn, String sql, List<?> values, List<Integer> types) {
		List<DataRow> rows = new ArrayList<DataRow>();
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			DataRow row;
			while ((row = reader.read()) != null) {
				rows.add(row);
			}
		} finally {
			reader.close();
		}
		return rows;
	}

	/** The first column of the first row, or null without rows. */
	public static Object executeScalar(Connection cn, String sql, List<?> values, List<Integer> types) {
		ObjectReader<DataRow> reader = executeQuery(cn, sql, values, types);
		try {
			DataRow row = reader.read();
			return row == null ? null : row.getValue(0);
		} finally {
			reader.close();
		}
	}

	public static long executeCount(JdbcConnectionWrapper cn, String sql, List<?> values, List<Integer> types) {
		Object count = executeScalar(cn.getConnection(), "SELECT COUNT(*) FROM (" + sql + ") T_COUNT", values, types);
		return ((Number) count).longValue();
	}

	public static int executeUpdate(Connection cn, String sql, List<?> values, List<Integer> types) {
		try (PreparedStatement ps = prepare(cn, sql, values, types)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	public static void close(Connection cn) {
		close(cn, true);
	}

	/** Commits (or rolls back) a connection that is not in auto-commit mode, then closes it. */
	public static void close(Connection cn, boolean commit) {
		if (cn == null) {
			return;
		}
		try {
			if (!cn.getAutoCommit()) {
				if (commit) {
					cn.commit();
				} else {
					cn.rollback();
				}
			}
			cn.close();
		} catch (SQLException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	private static PreparedStatement prepare(Connection cn, String sql, List<?> values, List<Integer> types)
			throws SQLException {
		PreparedStatement ps = cn.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			if (v == null) {
				ps.setNull(i + 1, types.get(i));
			} else {
				ps.setObject(i + 1, v, types.get(i));
			}
		}
		return ps;
	}

	private static IscBizException error(String sql, SQLException e) {
		return new IscBizException(e.getMessage() + " SQL: " + sql, e);
	}

	private static ObjectReader<DataRow> query(Connection cn, String sql, List<?> values, List<Integer> types,
			int fetchSize) {
		try {
			PreparedStatement ps = prepare(cn, sql, values, types);
			if (fetchSize > 0) {
				ps.setFetchSize(fetchSize);
			}
			return new RowReader(ps, ps.executeQuery(), sql);
		} catch (SQLException e) {
			throw error(sql, e);
		}
	}

	private static final class RowReader implements ObjectReader<DataRow> {
		private final PreparedStatement ps;
		private final ResultSet rs;
		private final String sql;
		private final String[] names;
		private boolean closed;

		RowReader(PreparedStatement ps, ResultSet rs, String sql) throws SQLException {
			this.ps = ps;
			this.rs = rs;
			this.sql = sql;
			ResultSetMetaData md = rs.getMetaData();
			this.names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++) {
				names[i] = md.getColumnLabel(i + 1);
			}
		}

		@Override
		public DataRow read() {
			if (closed) {
				return null;
			}
			try {
				if (!rs.next()) {
					close();
					return null;
				}
				Object[] values = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					Object v = rs.getObject(i + 1);
					values[i] = v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
				}
				return new DataRow(names, values);
			} catch (SQLException e) {
				throw error(sql, e);
			}
		}

		@Override
		public int getTotalCount() {
			return -1;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					ps.close();
				} catch (SQLException e) {
					throw error(sql, e);
				}
			}
		}
	}
}
