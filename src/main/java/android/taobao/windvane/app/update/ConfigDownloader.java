/*
 * Fetches one URL synchronously on whatever thread runs it, then passes the result to a
 * WebListener together with the caller's token. The headers are always passed, but the body only
 * when the response succeeded.
 */
package android.taobao.windvane.app.update;

import android.taobao.windvane.connect.HttpConnector;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.connect.WebListener;
import android.taobao.windvane.util.TaoLog;

import java.util.Map;

/**
 * windvane包对应当前的配置下载类，会下载压缩包也会下载其配置文件
 *
 */
public class ConfigDownloader implements Runnable {
	private static final String TAG = "ConfigDownloader";
	private WebListener listener;
	private int token;
	private String url;

	public ConfigDownloader(String url, WebListener listener, int token) {
		this.listener = listener;
		this.token = token;
		this.url = url;
	}

	@Override
	public void run() {
		if (TaoLog.getLogStatus()) {
			TaoLog.d(TAG, "url=" + url + ";token" + token);
		}

		HttpConnector connector = new HttpConnector();
		HttpResponse result = connector.syncConnect(url);
		
		Map<String, String> header = result.getHeaders();
		byte[] data = null;
		// On failure data stays null, which UpdateManager.callback treats as no result.
		if (result.isSuccess()) {
			data = result.getData();
		}
		
		synchronized (this) {
			if (listener != null) {
				listener.callback(data, header, token);
			}
		}
		// Dropping the listener means running this instance again makes no further callback.
		listener = null;
	}
}
