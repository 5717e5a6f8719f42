/*
 * Builds a list of URL rules from a JSON response string: the payload is parsed through
 * ApiResponse, and each entry of its "rules" array becomes a RuleData with a target, pattern,
 * rutype and two maps taken from comma-separated "a:b" lists. Parsing also sets the global
 * WVServerConfig.URL_FILTER flag from the payload's "lock" field. The expired flag is only stored
 * and read back through its accessors.
 */
package android.taobao.windvane.filter.rule;

import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.api.ApiResponse;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLRule {

	private boolean expired = false;

	private List<RuleData> ruleList = null;

	public URLRule(String dataString) throws JSONException {
		JSONObject jsObj = null;
		ApiResponse response = new ApiResponse();
		// If parsing fails or yields no data, ruleList stays null, so getRuleList returns null
		// rather than an empty list.
		if (response.parseJsonResult(dataString).success) {
			jsObj = response.data;
		}
		if (jsObj != null) {
			ruleList = new ArrayList<RuleData>();
			// A missing or zero "lock" turns URL_FILTER on; any other value turns it off.
			WVServerConfig.URL_FILTER = jsObj.optInt("lock", 0) == 0;
			if (jsObj.has("rules")) {
				JSONArray rules = jsObj.getJSONArray("rules");
				for (int i = 0; i < rules.length(); i++) {
					JSONObject obj = (JSONObject) rules.get(i);
					RuleData data = new RuleData();
					// A rule without an int "target" or a string "pattern" throws JSONException,
					// which ends the whole constructor and drops the rules already read.
					data.setTarget(obj.getInt("target"));
					data.setPattern(obj.getString("pattern"));
					data.setRutype(obj.optInt("rutype"));
					// For example "id:2, page:x" gives indexp {id=2}; the page entry is skipped
					// because its value is not all digits.
					String[] indexps = obj.optString("indexp").split(",");
					for (String p : indexps) {
						String[] sp = p.split(":");
						if (sp.length == 2 && TextUtils.isDigitsOnly(sp[1].trim())) {
							data.addIndexp(sp[0].trim(), Integer.parseInt(sp[1].trim()));
						}
					}
					String[] nameps = obj.optString("namep").split(",");
					for (String p : nameps) {
						String[] sp = p.split(":");
						if (sp.length == 2) {
							// Key and value are swapped here: "a:b" is stored as namep {b=a}.
							data.addNamep(sp[1].trim(), sp[0].trim());
						}
					}
					ruleList.add(data);
				}
			}
		}
	}

	public class RuleData {
		private int target;
		private String pattern;
		private int rutype;
		private Map<String, Integer> indexp = new HashMap<String, Integer>();
		private Map<String, String> namep = new HashMap<String, String>();

		public int getTarget() {
			return target;
		}

		public void setTarget(int target) {
			this.target = target;
		}

		public String getPattern() {
			return pattern;
		}

		public void setPattern(String pattern) {
			this.pattern = pattern;
		}

		public int getRutype() {
			return rutype;
		}

		public void setRutype(int rutype) {
			this.rutype = rutype;
		}

		public Map<String, Integer> getIndexp() {
			return indexp;
		}

		public void addIndexp(String key, int val) {
			indexp.put(key, val);
		}

		public Map<String, String> getNamep() {
			return namep;
		}

		public void addNamep(String key, String val) {
			namep.put(key, val);
		}
	}

	public boolean isExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public List<RuleData> getRuleList() {
		return ruleList;
	}

}
