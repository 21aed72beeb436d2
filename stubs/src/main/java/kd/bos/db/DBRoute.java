package kd.bos.db;

/**
 * Host stand-in: a database route; every route reaches the one stand-in database.
 */
public class DBRoute {

	public static final DBRoute basedata = new DBRoute("basedata");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
