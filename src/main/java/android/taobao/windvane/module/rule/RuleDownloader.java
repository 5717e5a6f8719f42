/*
 * Downloads one module's rule configuration on a worker thread and hands the raw body to a
 * WebListener, together with the response headers and the caller's token.
 */
package android.taobao.windvane.module.rule;

import android.taobao.windvane.connect.HttpConnector;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.connect.WebListener;
import android.taobao.windvane.connect.api.ApiUrlManager;
import android.taobao.windvane.util.TaoLog;

import java.util.Map;

/**
 * 
 * @description:加载规则的下载线程类
 */
public class RuleDownloader implements Runnable {
	private static final String TAG = "RuleDownloader";
	private int token;
	private String url;
	private WebListener listener;
	private String moduleName = null;

	/**
	 * @param moduleName
	 *            模块名
	 */
	public RuleDownloader(String moduleName, WebListener listener, int token) {
		this.listener = listener;
		this.token = token;
		this.moduleName = moduleName;
		url = ApiUrlManager.getWapModuleConfigUrl(moduleName);
	}

	@Override
	public void run() {
		if (TaoLog.getLogStatus()) {
			TaoLog.d(TAG, "" + "url=" + url + ";token" + token);
		}
		
		HttpResponse httpResponse = new HttpConnector().syncConnect(url);
		
		Map<String, String> header = httpResponse.getHeaders();
		byte[] data = null;
		// Adds the module name to the headers so the listener can tell which module the body
		// belongs to.
		header.put(ModuleRule.MODULE_NAME, this.moduleName);
		
		// On a failed response data stays null, which ModuleRule reports as an unknown error.
		if (httpResponse.isSuccess()) {
			data = httpResponse.getData();
		}
		
		synchronized (this) {
			if (listener != null) {
				listener.callback(data, header, token);
			}
		}
		
		// Dropping the listener means the runnable delivers at most once.
		listener = null;
	}
}
