package kd.bos.db;

/**
 * Host stand-in: a database route; every route reaches the one stand-in database.
 */
public class DBRoute {

	public static final DBRoute basedata = new DBRoute("basedata");

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
