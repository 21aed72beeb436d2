package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in: the BOTP push. It reads the conversion rule {@code botp/<ruleId>.properties} from the class path:
 * {@code source}, {@code target}, {@code map.<target path>=<source field>} (the stored value; a reference gives its
 * pk) and {@code set.<target path>=<value>}. It builds one unsaved target bill per selected source bill; a path
 * through an entry fills that entry's one row.
 */
public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		Properties rule = rule(args.getRuleId());
		if (rule == null || !args.getSourceEntityNumber().equals(rule.getProperty("source"))
				|| !args.getTargetEntityNumber().equals(rule.getProperty("target"))) {
			result.setMessage(String.format("转换规则%s不存在，或不是%s到%s的规则。", args.getRuleId(),
					args.getSourceEntityNumber(), args.getTargetEntityNumber()));
			return result;
		}
		for (ListSelectedRow row : args.getSelectedRows()) {
			Object pk = row.getPrimaryKeyValue();
			DynamicObject source = BusinessDataServiceHelper.loadSingleFromCache(pk, args.getSourceEntityNumber());
			if (source == null) {
				result.getBillReports().add(new SourceBillReport(String.format("源单%s不存在。", pk)));
				continue;
			}
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(args.getTargetEntityNumber());
			for (String key : rule.stringPropertyNames()) {
				String value = rule.getProperty(key).trim();
				if (key.startsWith("map.")) {
					set(target, key.substring(4), source.rawValues().get(value.toLowerCase(Locale.ROOT)));
				} else if (key.startsWith("set.")) {
					set(target, key.substring(4), value);
				}
			}
			result.addTarget(target);
			result.getBillReports().add(new SourceBillReport(null));
		}
		if (!result.isSuccess()) {
			result.setMessage("下推失败：");
		}
		return result;
	}

	private static void set(DynamicObject obj, String path, Object value) {
		int dot = path.indexOf('.');
		if (dot < 0) {
			obj.set(path, value);
			return;
		}
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(path.substring(0, dot));
		set(rows.isEmpty() ? rows.addNew() : rows.get(0), path.substring(dot + 1), value);
	}

	/**
	 * Reads the rule from a properties file on the class path, while the platform takes conversion
	 * rules from its configured metadata.
	 */
	private static Properties rule(String ruleId) {
		InputStream in = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream("botp/" + ruleId + ".properties");
		if (in == null) {
			return null;
		}
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			Properties rule = new Properties();
			rule.load(reader);
			return rule;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
