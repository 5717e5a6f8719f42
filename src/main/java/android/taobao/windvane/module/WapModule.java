package android.taobao.windvane.module;

import android.app.Application;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.module.rule.ModuleRule;
import android.taobao.windvane.module.rule.RuleInfo;
import android.taobao.windvane.module.rule.RuleInfoListener;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 支持get和post的参数化组件加载
public class WapModule implements RuleInfoListener {

	private static String TAG = "WapModule";
	// 组件协议前缀
	public static final String MODULE_PROTOCOL = "waplugin://";
	// 正则匹配参数的规则
	private static Pattern param_pat = Pattern.compile("\\$\\{\\S*?\\}");
	private static final String MODULE_PARAM_TTID = "${ttid}";

	/**
	 * Set on each getRealUrl call and read again when an asynchronous rule result arrives, so a
	 * new request made before that result replaces the state the earlier result is reported
	 * against.
	 */
	private WapModuleListener listener;
	private ModuleRule moduleRule;
	private ModuleInfo moduleInfo;

	public WapModule(Application context) {
		moduleRule = new ModuleRule(context);
	}

	/**
	 * 如果是普通url则直接回调，如果是组件，获取组件规则后返回url
	 * @param mUrl
	 *            url或组件地址
	 * @param listener
	 *            异步回调函数
	 */
	public void getRealUrl(String mUrl, WapModuleListener listener) {
		if (TaoLog.getLogStatus()) {
			TaoLog.d(TAG, "getRealUrl, mUrl=" + mUrl);
		}
		ModuleInfo info = getModuleInfo(mUrl);
		// A non-common URL without the waplugin prefix reaches getRealUrl(null, ...) and fails as
		// a format error.
		if (info == null && WVUrlUtil.isCommonUrl(mUrl)) {
			if (TaoLog.getLogStatus()) {
				TaoLog.i(TAG, "getRealUrl: is common url, mUrl=" + mUrl);
			}
			listener.callback(null, mUrl, null, WapModuleListener.SUCCESS, null);
		} else {
			getRealUrl(info, listener);
		}
	}

	/**
	 * 获取真实的url地址
	 * @param info
	 *            包含组件名称和请求参数
	 * @param listener
	 */
	public void getRealUrl(ModuleInfo info, WapModuleListener listener) {
		this.listener = listener;
		this.moduleInfo = info;
		toRealUrl();
	}

	private void toRealUrl() {
		// 检查组件格式
		if (moduleInfo == null || TextUtils.isEmpty(moduleInfo.getModuleName())) {
			callListener(ModuleRule.RULE_ERROR_UNKNOW, "组件格式错误", "", null);
			return;
		}
		String moduleName = moduleInfo.getModuleName();
		RuleInfo rule = moduleRule.getRuleInfo(moduleName);
		if (rule == null) {
			if (TaoLog.getLogStatus()) {
				TaoLog.i(TAG, "toRealUrl: rule is null, moduleName=" + moduleName);
			}
			// 本地没有规则时，异步获取
			moduleRule.getRuleInfoAync(moduleName, this);
		} else {
			RequestInfo req = parseFromRule(rule);
			callListener(ModuleRule.RULE_SUCCESS, "SUCCESS", rule.module, req);
		}
	}

	private ModuleInfo getModuleInfo(String mUrl) {
		if (mUrl != null && mUrl.startsWith(MODULE_PROTOCOL)) {
			ModuleInfo info = new ModuleInfo();
			info.setmUrl(mUrl);
			// 解析协议获取组件名称
			int indexSep = mUrl.indexOf("?");
			if (indexSep != -1 && (indexSep + 1) < mUrl.length()) {
				info.setModuleName(mUrl.substring(MODULE_PROTOCOL.length(), indexSep));
				String qStr = mUrl.substring(indexSep + 1);
				if (qStr != null) {
					String[] paramsTmp = qStr.split("&");
					for (String p : paramsTmp) {
						String[] sp = p.split("=");
						if (sp.length >= 2) {
							info.addParam(sp[0], sp[1]);
						}
					}
				}
			} else {
				info.setModuleName(mUrl.substring(MODULE_PROTOCOL.length()));
			}
			return info;
		}

		return null;
	}

	@Override
	public void onRuleGetResult(int errorCode, String errDisc, String module, RuleInfo info) {
		// info may be null on failure; parseFromRule then returns null and callListener reports
		// FAIL.
		RequestInfo req = parseFromRule(info);
		callListener(errorCode, errDisc, module, req);
	}

	private RequestInfo parseFromRule(RuleInfo rule) {
		if (rule != null && rule.data != null) {
			String url = rule.data.t;
			// Null is reported as failure by callListener even when errorCode is RULE_SUCCESS.
			if (TextUtils.isEmpty(url)) {
				return null;
			}
			RequestInfo req = new RequestInfo();
			// 处理请求参数
			Map<String, String> params = moduleInfo.getParams();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String key = entry.getKey();
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				String val = entry.getValue();
				String replaceString = "${" + key + "}";
				if (url.contains(replaceString)) {
					url = url.replace(replaceString, val);
				} else {
					url = WVUrlUtil.addParam(url, key, val);
				}
			}
			// The ttid slot is filled after the caller's parameters, so a caller-supplied ttid
			// parameter takes precedence.
			if (url.contains(MODULE_PARAM_TTID)) {
				url = url.replace(MODULE_PARAM_TTID, GlobalConfig.getInstance().getTtid());
			}
			// 判断还有参数项剩余的全去掉
			if (url.contains("${")) {
				// Any "${...}" without whitespace that is still left is removed, so "?a=${b}"
				// becomes "?a=".
				Matcher m = param_pat.matcher(url);
				while (m.find()) {
					String val = m.group();
					url = url.replace(val, "");
				}
			}
			String rt = rule.data.rt;
			if ((rt != null) && "post".equals(rt.toLowerCase())) {
				int index = url.indexOf("?");
				if (index != -1 && url.length() > index + 1) {
					String data = url.substring(index + 1);
					url = url.substring(0, index);
					req.setPostData(data.getBytes());
				}
			}
			req.setUrl(url);
			return req;
		}
		return null;
	}

	private void callListener(int errorCode, String errDisc, String moduleName, RequestInfo request) {
		if (TaoLog.getLogStatus()) {
			TaoLog.d(TAG, "callback, errorCode=" + errorCode + ";errDisc=" + errDisc + ";moduleName=" + moduleName);
		}
		// With no listener the result is dropped.
		if (listener != null) {
			// Failures report the original waplugin URL so the caller still has something to load.
			// Internal errorCode RULE_SUCCESS maps to status SUCCESS.
			if (errorCode == ModuleRule.RULE_SUCCESS && request != null) {
				String url = request.getUrl();
				if (TaoLog.getLogStatus()) {
					TaoLog.d(TAG, "callback success, moduleName=" + moduleName + ";url=" + url);
				}
				listener.callback(moduleName, url, request.getPostData(), WapModuleListener.SUCCESS, errDisc);
			} else {
				String mUrl = null;
				if (moduleInfo != null) {
					mUrl = moduleInfo.getmUrl();
				}
				listener.callback(moduleName, mUrl, null, WapModuleListener.FAIL, errDisc);
			}
		}
	}

	/**
	 * Carries the final URL and the post body, which stays null for GET rules.
	 */
	private class RequestInfo {
		private String url;
		private byte[] postData;

		private String getUrl() {
			return url;
		}

		private void setUrl(String url) {
			this.url = url;
		}

		private byte[] getPostData() {
			return postData;
		}

		private void setPostData(byte[] postData) {
			this.postData = postData;
		}
	}
}
