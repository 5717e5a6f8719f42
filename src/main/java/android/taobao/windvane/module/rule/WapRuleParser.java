/*
 * Keeps module rules in two layers: an in-memory map of at most MAXSIZE RuleInfo objects, and
 * ConfigStorage entries holding each rule's JSON under SPNAME with its save time under wv-time.
 * saveRule stores a downloaded body only after it parses. getRule reads memory first and falls
 * back to storage. isRuleNeedUpdate compares the stored save time with a six-hour age. parseRule
 * is the only method that adds to the map.
 */
package android.taobao.windvane.module.rule;

import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.util.ConfigStorage;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件规则信息本地化的实现
 */
public class WapRuleParser {
	private static final String SPNAME = "WapRuleStorage";
	private static final int MAXSIZE = 10;
	
	/**
	 * Insertion-ordered map. Replacing an existing key keeps its place, so eviction drops the
	 * module added first, not the one used least recently.
	 */
	private LinkedHashMap<String, RuleInfo> rules = new LinkedHashMap<String, RuleInfo>();

	/**
	 * @param moduleName
	 * @return
	 *            true：需要更新<br>
	 *            false：不需要更新
	 */
	public boolean isRuleNeedUpdate(String moduleName) {
		long sptime = ConfigStorage.getLongVal("wv-time", moduleName);
		long interval = System.currentTimeMillis() - sptime;
		// 6小时
		long maxAge = 21600000L;
		
		// A negative interval means the clock is earlier than the save time, and it also forces a
		// refresh. For example, a rule saved 7 hours ago gives 25200000 > 21600000, so the result
		// is true.
		return interval > maxAge || interval < 0;
	}
	
	/**
	 * 将下载下来的规则信息进行保存,如果有校验的地方验证失败就会抛出一个 RuleTokenException
	 * @param moduleName
	 * @param result
	 * @throws RuleTokenException
	 * @throws JSONException
	 */
	public RuleInfo saveRule(String moduleName, String result) throws JSONException, RuleTokenException {
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		
		JSONObject jsonObj = null;
		ApiResponse apiResponse = new ApiResponse();
		if (apiResponse.parseJsonResult(result).success) {
			jsonObj = apiResponse.data;
		}
		
		if (jsonObj != null) {
			// Only the data object of the response is stored, not the envelope. It is written
			// after parsing succeeds, so a body that fails to parse never replaces a stored rule.
			String content = jsonObj.toString();
			
			RuleInfo info = parseRule(moduleName, content);
			if (info == null) {
				return null;
			}
			
			ConfigStorage.putStringVal(SPNAME, moduleName, content);
			ConfigStorage.putLongVal("wv-time", moduleName, System.currentTimeMillis());
			
			return info;
		}
		
		return null;
	}
	
	/**
	 * 获取规则内容
	 * 
	 * @param moduleName
	 * @return
	 */
	public RuleInfo getRule(String moduleName) {
		RuleInfo info = rules.get(moduleName);
		if (info == null) {
			String content = ConfigStorage.getStringVal(SPNAME, moduleName);
			if (!TextUtils.isEmpty(content)) {
				try {
					// Parsing a stored rule also puts it back into the memory map; on failure the
					// error is logged and null is returned.
					info = parseRule(moduleName, content);
				} catch (JSONException e) {
					TaoLog.e("WapRuleParser", "getRule error. JSONException: moduleName=" + moduleName + ";content="
							+ content);
				} catch (RuleTokenException e) {
					TaoLog.e("WapRuleParser", "getRule error. RuleTokenException: moduleName=" + moduleName
							+ ";content=" + content);
				}
			}
		}
		
		return info;
	}
	
	/**
	 * 创建规则内容
	 * 
	 * @param moduleName
	 * @param ruleString
	 * @return
	 * @throws JSONException
	 * @throws RuleTokenException
	 */
	private RuleInfo parseRule(String moduleName, String ruleString) throws JSONException, RuleTokenException {
		if (TextUtils.isEmpty(moduleName)) {
			return null;
		}
		
		RuleInfo ruleInfo = new RuleInfo(moduleName, ruleString);
		
		if (ruleInfo.data == null) {
			return null;
		}
		
		if (rules.containsKey(moduleName)) {
			rules.put(moduleName, ruleInfo);
		} else {
			// With 10 entries cached, adding an eleventh module removes the first key in insertion
			// order before the put.
			if (rules.size() >= MAXSIZE) {
				Iterator<String> iterator = rules.keySet().iterator();
				if (iterator.hasNext()) {
					String eldest = iterator.next();
					rules.remove(eldest);
				}
				rules.put(moduleName, ruleInfo);
			} else {
				rules.put(moduleName, ruleInfo);
			}
		}
		
		return ruleInfo;
	}

	public void destroy() {
		if (rules != null) {
			rules.clear();
		}
	}
}
