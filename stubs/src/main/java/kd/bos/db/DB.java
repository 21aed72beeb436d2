package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.standin.Database;
import kd.bos.standin.StandIn;

/**
 * Host stand-in: raw SQL on the one embedded H2 database; ids come from the stand-in's sequence.
 */
public class DB {

	/**
	 * The route argument is ignored by every method here and all SQL runs on the one embedded
	 * database, unlike the platform's DB, where the route chooses which database a statement
	 * reaches.
	 */
	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, new Object[0], handler);
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		Connection connection = Database.connection();
		synchronized (Database.class) {
			try (PreparedStatement ps = connection.prepareStatement(Database.adapt(sql))) {
				Database.bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
			}
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		update(route, sql, params);
		return true;
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		Connection connection = Database.connection();
		synchronized (Database.class) {
			try (PreparedStatement ps = connection.prepareStatement(Database.adapt(sql))) {
				Database.bind(ps, params);
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
			}
		}
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		if (params == null || params.isEmpty()) {
			return new int[0];
		}
		Connection connection = Database.connection();
		synchronized (Database.class) {
			try (PreparedStatement ps = connection.prepareStatement(Database.adapt(sql))) {
				for (Object[] row : params) {
					Database.bind(ps, row);
					ps.addBatch();
				}
				return ps.executeBatch();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
			}
		}
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = StandIn.nextId();
		}
		return ids;
	}

	public static long[] genLongIds(String tableName, int count) {
		return genGlobalLongIds(count);
	}

	public static String[] genStringIds(String tableName, int count) {
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = String.valueOf(StandIn.nextId());
		}
		return ids;
	}
}
