/*
 * Builds a module's rule object from an API response string. The envelope is parsed with
 * ApiResponse, and only a successful result's data object is read into RuleData, whose res map
 * holds one ResData per plugin key.
 */
package android.taobao.windvane.module.rule;

import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.util.DigestUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件规则返回数据
 */
public class RuleInfo {

	/** 模块名 */
	public String module;
	/** 插件规则数据 */
	public RuleData data;
	
	public RuleInfo(String module, String dataString) throws JSONException, RuleTokenException {
		this.module = module;
		
		JSONObject jsObj = null;
		ApiResponse apiResponse = new ApiResponse();
		// When the envelope is unsuccessful, data stays null, which WapRuleParser treats as no
		// rule.
		if (apiResponse.parseJsonResult(dataString).success) {
			jsObj = apiResponse.data;
		}
		
		if (jsObj != null) {
			this.data = new RuleData();
			if (jsObj.has("res")) {
				// 有插件
				JSONObject res = jsObj.getJSONObject("res");
				data.res = new HashMap<String, ResData>();
				
				ResData resdata = null;
				JSONObject value = null;
				for (Iterator<String> it = res.keys(); it.hasNext();) {
					String key = it.next();
					value = (JSONObject) res.get(key);
					
					resdata = new ResData();
					// cp is required: getInt throws JSONException when it is missing or not
					// numeric. tp and v fall back to empty strings.
					resdata.cp = value.getInt("cp");
					resdata.tp = value.optString("tp");
					resdata.v = value.optString("v");
					
					data.res.put(key, resdata);
				}
			}
			
			if (jsObj.has("t")) {
				data.t = jsObj.getString("t");
			}
			
			if (jsObj.has("rt")) {
				data.rt = jsObj.getString("rt");
			}
			
			if (jsObj.has("pk")) {
				data.pk = jsObj.getString("pk");
			}
			
			// The token check runs only when tk is present. It compares tk with the hex MD5 of t,
			// pk, the app ttid and a fixed suffix joined together, where an absent t or pk joins
			// as the text null. A mismatch aborts with RuleTokenException.
			if (jsObj.has("tk")) {
				data.tk = jsObj.getString("tk");
				
				String mdtk = data.t + data.pk + GlobalConfig.getInstance().getTtid() + "YOUR_RULE_TOKEN_SALT";
				String md5 = DigestUtils.md5ToHex(mdtk);
				if (!data.tk.equals(md5)) {
					throw new RuleTokenException("the rule token is error");
				}
			}
		}
	}
	
	public static class RuleData {
		/** 插件map */
		public HashMap<String, ResData> res;
		/** 是否合法。1：合法 */
		public String t;
		/** 默认runtime */
		public String rt;
		/** 公钥 */
		public String pk;
		/** 校验token */
		public String tk;
	}
	
	public static class ResData {
		/** 此插件应用的程序分类 */
		public int cp;
		/** 此插件web应用的程序版本 */
		public String tp;
		/** app分类下的版本 */
		public String v;
	}
}
