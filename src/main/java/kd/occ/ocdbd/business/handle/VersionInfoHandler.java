/*
 * Switches which of two cloud versions is hidden by rewriting the cloud and app blacklist tables
 * on the sys.meta route. enableVersion picks the version to hide from the static blackclouds and
 * blackapps tables, then calls disableCloud and disableApp. Each of those deletes every known row
 * for both versions and inserts copies of the chosen rows with fresh global ids. getParamList and
 * getParamList2 turn those copies into batch parameters. The deletes, inserts and metadata cache
 * cleanup share one transaction, which is marked for rollback on any exception; the static tables
 * are never changed after the static block.
 */
package kd.occ.ocdbd.business.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.util.CollectionUtils;

/**
 * 控制渠道云的开关
 */
public class VersionInfoHandler {

	/**
	 * Maps a version key to the single cloud row (FCLOUDID, FCLOUDNUM) that is hidden when the
	 * other version is enabled; only drp and occ have entries, so version_all finds nothing here.
	 */
	private static final Map<String, Map<String, String>> blackclouds = new HashMap<>(2);

	/**
	 * Maps each version key to the app rows that are blacklisted along with that key's cloud.
	 * disableApp puts FID and FPRODUCT into copies of these rows, not into the shared maps.
	 */
	private static final Map<String, List<Map<String, String>>> blackapps = new HashMap<>(2);

	/**
	 * T_META_CLOUDBLACKLIST
	 * <p>
	 * 云黑名单实体
	 */
	public static final String FCLOUDID = "FCLOUDID";
	public static final String FCLOUDNUM = "FCLOUDNUM";

	/**
	 * T_META_APPBLACKLIST
	 * <p>
	 * 应用黑名单实体
	 **/
	public static final String FAPPID = "FAPPID";
	public static final String FAPPNUM = "FAPPNUM";

	/*
	 * 黑名单记录的产品标识
	 */
	public static final String FPRODUCT = "1";

	/**
	 * 分销云
	 */
	public static final String version_drp = "drp";

	/**
	 * 渠道云
	 */
	public static final String version_occ = "occ";

	/**
	 * 全渠道云
	 */
	public static final String version_all = "all";

	static {
		// Fills both lookup tables once at class load: drp gets one cloud row and 21 app rows, occ
		// gets one cloud row and 14 app rows, each row holding only an id and a number.
		Map<String, String> drp = new HashMap<>();
        drp.put(FCLOUDID, "TJZXY=58YIB");
		drp.put(FCLOUDNUM, "DRP");

		Map<String, String> occ = new HashMap<>();
        occ.put(FCLOUDID, "160K83=JVUZT");
		occ.put(FCLOUDNUM, "OCC");

		blackclouds.put(version_drp, drp);
		blackclouds.put(version_occ, occ);

		// The capacity of 16 is only a starting size; the drp list ends with 21 rows and grows as
		// needed.
		List<Map<String, String>> drpApplist = new ArrayList<>(16);
		blackapps.put(version_drp, drpApplist);

		List<Map<String, String>> occApplist = new ArrayList<>(16);
		blackapps.put(version_occ, occApplist);

		Map<String, String> dbd = new HashMap<>();
		dbd.put(FAPPID, "/8G3I79R/3ZL");
		dbd.put(FAPPNUM, "dbd");

		drpApplist.add(dbd);

		Map<String, String> mdr = new HashMap<>();
		mdr.put(FAPPID, "SKR=L7PR=EF");
		mdr.put(FAPPNUM, "mdr");

		drpApplist.add(mdr);

		Map<String, String> orvc = new HashMap<>();
		orvc.put(FAPPID, "0WN=DWKH7UZO");
		orvc.put(FAPPNUM, "orvc");

		drpApplist.add(orvc);

		Map<String, String> gcm = new HashMap<>();
		gcm.put(FAPPID, "0MKGB4JNOANM");
		gcm.put(FAPPNUM, "gcm");

		drpApplist.add(gcm);

		Map<String, String> b2c = new HashMap<>();
		b2c.put(FAPPID, "0UOWCYNBFR8A");
		b2c.put(FAPPNUM, "b2c");

		drpApplist.add(b2c);

		Map<String, String> ococ = new HashMap<>();
		ococ.put(FAPPID, "0FC7UWPMVLZK");
		ococ.put(FAPPNUM, "ococ");

		drpApplist.add(ococ);

		Map<String, String> drm = new HashMap<>();
		drm.put(FAPPID, "/KM5XYH1QOND");
		drm.put(FAPPNUM, "drm");

		drpApplist.add(drm);

		Map<String, String> saa = new HashMap<>();
		saa.put(FAPPID, "/DNOEA60LGVE");
		saa.put(FAPPNUM, "saa");

		drpApplist.add(saa);

		Map<String, String> bbc = new HashMap<>();
		bbc.put(FAPPID, "/8HYXKDQ8721");
		bbc.put(FAPPNUM, "bbc");

		drpApplist.add(bbc);

		Map<String, String> olsm = new HashMap<>();
		olsm.put(FAPPID, "14INT22=E77Q");
		olsm.put(FAPPNUM, "olsm");

		drpApplist.add(olsm);

		Map<String, String> ocic = new HashMap<>();
		ocic.put(FAPPID, "0DKP464AXPMI");
		ocic.put(FAPPNUM, "ocic");

		drpApplist.add(ocic);

		Map<String, String> rss = new HashMap<>();
		rss.put(FAPPID, "12J2ALFPOGUY");
		rss.put(FAPPNUM, "rss");

		drpApplist.add(rss);

		Map<String, String> dpa = new HashMap<>();
		dpa.put(FAPPID, "/DNNXFNQ/6+7");
		dpa.put(FAPPNUM, "dpa");

		drpApplist.add(dpa);

		Map<String, String> mem = new HashMap<>();
		mem.put(FAPPID, "/8MBH09M0FRP");
		mem.put(FAPPNUM, "mem");

		drpApplist.add(mem);

		Map<String, String> fcmm = new HashMap<>();
		fcmm.put(FAPPID, "14P6FCCYWBJE");
		fcmm.put(FAPPNUM, "fcmm");

		drpApplist.add(fcmm);

		Map<String, String> epfp = new HashMap<>();
		epfp.put(FAPPID, "0SU0E48AFTJV");
		epfp.put(FAPPNUM, "epfp");

		drpApplist.add(epfp);

		Map<String, String> olmm = new HashMap<>();
		olmm.put(FAPPID, "0WQNWOFBN2K1");
		olmm.put(FAPPNUM, "olmm");

		drpApplist.add(olmm);

		Map<String, String> pos = new HashMap<>();
		pos.put(FAPPID, "0MKNDNY46V4K");
		pos.put(FAPPNUM, "pos");

		drpApplist.add(pos);

		Map<String, String> dpm = new HashMap<>();
		dpm.put(FAPPID, "/AFJ=BZJ4/E2");
		dpm.put(FAPPNUM, "dpm");
		drpApplist.add(dpm);

		Map<String, String> dma = new HashMap<>();
		dma.put(FAPPID, "/DNOGZ05TVKI");
		dma.put(FAPPNUM, "dma");
		drpApplist.add(dma);

		Map<String, String> bma = new HashMap<>();
		bma.put(FAPPID, "13P6OXZK8P4P");
		bma.put(FAPPNUM, "bma");
		drpApplist.add(bma);

		// From here on, rows go into the occ list rather than the drp list.
		Map<String, String> ocorvc = new HashMap<>();
		ocorvc.put(FAPPID, "18FE56G+KR9L");
		ocorvc.put(FAPPNUM, "ocorvc");
		occApplist.add(ocorvc);

		Map<String, String> ocdpm = new HashMap<>();
		ocdpm.put(FAPPID, "167=2SI7BOUA");
		ocdpm.put(FAPPNUM, "ocdpm");
		occApplist.add(ocdpm);

		Map<String, String> occc = new HashMap<>();
		occc.put(FAPPID, "160QYMOVXIDP");
		occc.put(FAPPNUM, "occc");
		occApplist.add(occc);

		Map<String, String> ocgcm = new HashMap<>();
		ocgcm.put(FAPPID, "191O8GF3CT9R");
		ocgcm.put(FAPPNUM, "ocgcm");
		occApplist.add(ocgcm);

		Map<String, String> ocolmm = new HashMap<>();
		ocolmm.put(FAPPID, "1953HQL73/0B");
		ocolmm.put(FAPPNUM, "ocolmm");
		occApplist.add(ocolmm);

		Map<String, String> ocfcmm = new HashMap<>();
		ocfcmm.put(FAPPID, "160O537NL6JE");
		ocfcmm.put(FAPPNUM, "ocfcmm");
		occApplist.add(ocfcmm);

		Map<String, String> ocdbd = new HashMap<>();
		ocdbd.put(FAPPID, "160KDGX6L=GR");
		ocdbd.put(FAPPNUM, "ocdbd");
		occApplist.add(ocdbd);

		Map<String, String> ocric = new HashMap<>();
		ocric.put(FAPPID, "190QTET6S81X");
		ocric.put(FAPPNUM, "ocric");
		occApplist.add(ocric);

		Map<String, String> ocpos = new HashMap<>();
		ocpos.put(FAPPID, "18PL4JBL+D36");
		ocpos.put(FAPPNUM, "ocpos");
		occApplist.add(ocpos);

		Map<String, String> occpic = new HashMap<>();
		occpic.put(FAPPID, "166J81QWAT2K");
		occpic.put(FAPPNUM, "occpic");
		occApplist.add(occpic);

		Map<String, String> ocepfp = new HashMap<>();
		ocepfp.put(FAPPID, "18OYV6FTPLE6");
		ocepfp.put(FAPPNUM, "ocepfp");
		occApplist.add(ocepfp);

		Map<String, String> ocococ = new HashMap<>();
		ocococ.put(FAPPID, "18EYETVP04G9");
		ocococ.put(FAPPNUM, "ocococ");
		occApplist.add(ocococ);

		Map<String, String> ococic = new HashMap<>();
		ococic.put(FAPPID, "175WBCMIUQCP");
		ococic.put(FAPPNUM, "ococic");
		occApplist.add(ococic);

		Map<String, String> occm = new HashMap<>();
		occm.put(FAPPID, "1610/A30USJW");
		occm.put(FAPPNUM, "occm");
		occApplist.add(occm);

	}

	private static final Log LOGGER = LogFactory.getLog(VersionInfoHandler.class);

	/**
	 * 全渠道启用版本
	 *
	 * @param cloudNum
	 *            云编码（drp、all、occ）
	 * @return 切换是否成功
	 */
	public static boolean enableVersion(String cloudNum) {

		// The blacklist deletes and inserts and the cache cleanup all run under the transaction
		// handle from TX.required, so markRollback in the catch covers every one of them.
		try (TXHandle h = TX.required()) {
			try {
				List<Map<String, String>> blackClouds = new ArrayList<>(1);

				// A null cloudNum makes the switch throw, which the catch turns into a rollback
				// and false; an unrecognised value skips every blacklist change but still clears
				// the caches and returns true.
				switch (cloudNum) {
					// Enabling drp hides the occ cloud and its 14 apps; enabling occ hides the drp
					// cloud and its 21 apps.
					case version_drp:
						// 禁用全渠道
						blackClouds.add(blackclouds.get(version_occ));
						// 将云加入黑名单
						disableCloud(blackClouds);
						// 将应用加入黑名单
						disableApp(blackapps.get(version_occ));
						break;
					case version_occ:
						// 禁用分销云
						blackClouds.add(blackclouds.get(version_drp));
						// 将云加入黑名单
						disableCloud(blackClouds);
						// 将应用加入黑名单
						disableApp(blackapps.get(version_drp));
						break;
					// Empty lists still run both deletes, so every known row for both versions is
					// removed and nothing is inserted, leaving both versions visible.
					case version_all:
						// 清空云黑名单
						disableCloud(new ArrayList<>(0));
						// 清空应用黑名单
						disableApp(new ArrayList<>(0));
						break;
					default:
						break;
				}

				// 清理应用元数据缓存
				MetadataDao.cleanAllAppMetadataCache();
				// These cleanups sit inside the inner try, so a failure here also marks the
				// blacklist changes above for rollback.
				MetadataDao.cleanPreinsdataCache();
				MetadataDao.cleanAllPortalAppCache();
			} catch (Exception e) {
				// Any exception, whether from SQL, id generation or cache cleanup, marks the
				// transaction for rollback and is logged and reported as false instead of
				// propagating.
				h.markRollback();
				LOGGER.error("全渠道云切换版本错误.", e);
				return false;
			}
		}
		// Reached only when the inner block finished without throwing.
		return true;
	}

	/**
	 * 应用加入黑名单
	 * 
	 * @param apps
	 *            要加入黑名单的应用
	 */
	private static void disableApp(List<Map<String, String>> apps) {
		apps = apps.stream().<Map<String, String>>map(HashMap::new).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM T_META_APPBLACKLIST WHERE ");
		// The WHERE clause lists every app row of both versions, not just the ones passed in, so
		// the delete clears whatever a previous switch inserted; with the static data this gives
		// 35 terms of the form (FAPPID = '…' AND FAPPNUM = '…') joined by OR.
		for (List<Map<String, String>> list : blackapps.values()) {
			for (Map<String, String> map2 : list) {
				sql.append(" (").append(FAPPID).append(" = ").append("'").append(map2.get(FAPPID)).append("'")
						.append(" AND ").append(FAPPNUM).append(" = ").append("'").append(map2.get(FAPPNUM)).append("'")
						.append(" ) ");
				sql.append("OR");
			}
		}
		// Cuts the OR appended after the last term, so the statement ends with the final
		// parenthesised condition.
		sql.delete(sql.lastIndexOf("OR"), sql.length());

		// 删除黑名单中旧应用
		DB.execute(DBRoute.of("sys.meta"), sql.toString());

		boolean execute1 = DB.execute(DBRoute.of("sys.meta"), sql.toString());
		LOGGER.info(String.format("删除旧应用%1$s.", execute1));

		// Generates one global id per copied row; with an empty list, as in the all case, the loop
		// does nothing and the insert below is skipped.
		long[] FIds = DB.genGlobalLongIds(apps.size());
		for (int i = 0; i < apps.size(); i++) {
			// FID is stored as a string because the row maps are String-valued; getParamList2
			// parses it back to a long.
			apps.get(i).put("FID", String.valueOf(FIds[i]));
			apps.get(i).put("FPRODUCT", FPRODUCT);
		}
		List<Object[]> rowList = getParamList2(apps);

		// Empty only when no apps were passed, so no insert statement is sent.
		if (!CollectionUtils.isEmpty(rowList)) {
			sql.setLength(0);
			sql.append("INSERT INTO T_META_APPBLACKLIST (FID,FAPPID,FAPPNUM,FPRODUCT)VALUES(?,?,?,?) ");
			DB.executeBatch(DBRoute.of("sys.meta"), sql.toString(), rowList);
		}
	}

	/**
	 * 云加入黑名单
	 *
	 * @param Clouds
	 *            要加入黑名单的云
	 */
	private static void disableCloud(List<Map<String, String>> Clouds) {
		// Copies each cloud row so that FID and FPRODUCT go into the copies and never into the
		// shared blackclouds maps.
		Clouds = Clouds.stream().<Map<String, String>>map(HashMap::new).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM T_META_CLOUDBLACKLIST WHERE ");
		// Deletes both known cloud rows whatever is passed in, building (FCLOUDID = '…' AND
		// FCLOUDNUM = '…') OR (…) from the two entries; the insert below then adds back only the
		// cloud to hide.
		for (Map<String, String> map : blackclouds.values()) {
			sql.append(" (").append(FCLOUDID).append(" = ").append("'").append(map.get(FCLOUDID)).append("'")
					.append(" AND ").append(FCLOUDNUM).append(" = ").append("'").append(map.get(FCLOUDNUM)).append("'")
					.append(" ) ");
			sql.append("OR");
		}
		sql.delete(sql.lastIndexOf("OR"), sql.length());

		// 删除黑名单中旧云
		boolean execute = DB.execute(DBRoute.of("sys.meta"), sql.toString());
		LOGGER.info(String.format("删除旧云%1$s.", execute));

		// Each copy gets its own global id; for the all case the list is empty, so no ids are
		// assigned and the insert is skipped.
		long[] FIds = DB.genGlobalLongIds(Clouds.size());
		for (int i = 0; i < Clouds.size(); i++) {
			Clouds.get(i).put("FID", String.valueOf(FIds[i]));
			Clouds.get(i).put("FPRODUCT", FPRODUCT);
		}
		List<Object[]> rowList = getParamList(Clouds);

		// 将云加入黑名单
		if (!CollectionUtils.isEmpty(rowList)) {
			sql.setLength(0);
			sql.append("INSERT INTO T_META_CLOUDBLACKLIST (FID,FCLOUDID,FCLOUDNUM,FPRODUCT )VALUES(?,?,?,?) ");
			DB.executeBatch(DBRoute.of("sys.meta"), sql.toString(), rowList);
		}
	}

	/**
	 * 获取参数列表
	 */
	private static List<Object[]> getParamList(List<Map<String, String>> Cloud) {
		// Builds one parameter array per row in the column order of the cloud INSERT, with FID and
		// FPRODUCT parsed to longs and the id and number left as strings; for example FID "123"
		// and FPRODUCT "1" become 123L and 1L. Each row must already carry FID and FPRODUCT, which
		// disableCloud adds first.
		List<Object[]> objects = new ArrayList<>(Cloud.size());
		Object[] param;
		for (Map<String, String> map : Cloud) {
			param = new Object[4];
			param[0] = Long.parseLong(map.get("FID"));
			param[1] = map.get(FCLOUDID);
			param[2] = map.get(FCLOUDNUM);
			param[3] = Long.parseLong(map.get("FPRODUCT"));
			objects.add(param);
		}
		return objects;
	}

	/**
	 * 获取参数列表
	 */
	private static List<Object[]> getParamList2(List<Map<String, String>> apps) {
		// Does the same conversion for app rows, matching the FID, FAPPID, FAPPNUM, FPRODUCT order
		// of the app INSERT; disableApp adds FID and FPRODUCT to each row before calling it.
		List<Object[]> objects = new ArrayList<>(apps.size());
		Object[] param;
		for (Map<String, String> map : apps) {
			param = new Object[4];
			param[0] = Long.parseLong(map.get("FID"));
			param[1] = map.get(FAPPID);
			param[2] = map.get(FAPPNUM);
			param[3] = Long.parseLong(map.get("FPRODUCT"));
			objects.add(param);
		}
		return objects;
	}
}
