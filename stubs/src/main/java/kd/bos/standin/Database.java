package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Host stand-in: the one embedded H2 database behind every route, created on first use from
 * {@code db-schema.sql} on the class path.
 */
public final class Database {

	public static final String SCHEMA = "db-schema.sql";

	private static Connection connection;

	static {
		StandIn.onReset(Database::recreate);
	}

	private Database() {
	}

	public static synchronized Connection connection() {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1", "sa", "");
				createSchema();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return connection;
	}

	private static void createSchema() throws SQLException {
		if (Thread.currentThread().getContextClassLoader().getResource(SCHEMA) != null) {
			try (Statement st = connection.createStatement()) {
				st.execute("RUNSCRIPT FROM 'classpath:/" + SCHEMA + "'");
			}
		}
	}

	private static synchronized void recreate() {
		if (connection == null) {
			return;
		}
		try {
			if (!connection.getAutoCommit()) {
				connection.rollback();
				connection.setAutoCommit(true);
			}
			try (Statement st = connection.createStatement()) {
				st.execute("DROP ALL OBJECTS");
			}
			createSchema();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The program's SQL as H2 takes it: without a trailing semicolon. */
	public static String adapt(String sql) {
		String text = sql.trim();
		while (text.endsWith(";")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		return text;
	}

	public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof Timestamp)) {
				p = new Timestamp(((Date) p).getTime());
			} else if (p instanceof Enum || p instanceof kd.bos.dataentity.entity.LocaleString) {
				p = p.toString();
			}
			ps.setObject(i + 1, p);
		}
	}
}
