/*
 * Checks that VersionInfoHandler.enableVersion rewrites the cloud and app blacklist tables for
 * each version key, and that a null key returns false without changing them. Each test reads the
 * tables back through column, after StandIn.reset has run.
 */
package kd.occ.ocdbd.business.handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.StandIn;

class VersionInfoHandlerTest {

	@BeforeEach
	void reset() {
		StandIn.reset();
	}

	/**
	 * Runs the SQL on the sys.meta route and collects the first column of each row in result
	 * order, so a whole table can be compared as one list.
	 */
	private static List<String> column(String sql) {
		return DB.query(DBRoute.of("sys.meta"), sql, rs -> {
			List<String> values = new java.util.ArrayList<>();
			while (rs.next()) {
				values.add(rs.getString(1));
			}
			return values;
		});
	}

	@Test
	void switchesTheBlacklistsToTheOtherVersion() {
		// Each call replaces the previous blacklist rather than adding to it: after occ the cloud
		// table holds only DRP, and after drp only OCC.
		assertTrue(VersionInfoHandler.enableVersion("occ"));
		assertEquals(List.of("DRP"), column("SELECT FCLOUDNUM FROM T_META_CLOUDBLACKLIST"));
		assertEquals(21, column("SELECT FAPPNUM FROM T_META_APPBLACKLIST").size());

		assertTrue(VersionInfoHandler.enableVersion("drp"));
		assertEquals(List.of("OCC"), column("SELECT FCLOUDNUM FROM T_META_CLOUDBLACKLIST"));
		assertEquals(14, column("SELECT FAPPNUM FROM T_META_APPBLACKLIST").size());

		// The all key is expected to leave both blacklist tables empty.
		assertTrue(VersionInfoHandler.enableVersion("all"));
		assertTrue(column("SELECT FCLOUDNUM FROM T_META_CLOUDBLACKLIST").isEmpty());
		assertTrue(column("SELECT FAPPNUM FROM T_META_APPBLACKLIST").isEmpty());
	}

	@Test
	void nullVersionRollsBackAndLeavesTheTables() {
		VersionInfoHandler.enableVersion("occ");
		// The occ state set just before must still be there after the null call: one DRP cloud row
		// and 21 app rows.
		assertFalse(VersionInfoHandler.enableVersion(null));
		assertEquals(List.of("DRP"), column("SELECT FCLOUDNUM FROM T_META_CLOUDBLACKLIST"));
		assertEquals(21, column("SELECT FAPPNUM FROM T_META_APPBLACKLIST").size());
	}
}
