/*
 * Serves WebView requests aimed at the current app container's host from the container's local
 * files, and hands every other request, or any unresolved one, to the parent hybrid client.
 * Load-resource callbacks are ignored.
 */
package android.taobao.windvane.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.taobao.windvane.app.AppContainer;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class AppWebViewClient extends HybridWebViewClient{
	private final static String TAG = "AppWebViewClient";

	public AppWebViewClient(Context c) {
		super(c);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (TaoLog.getLogStatus()) {
			TaoLog.v(TAG, "shouldInterceptRequest:" + url);
		}
		AppContainer container=ContainerManager.getInstance().getContainer();
		Uri uri = Uri.parse(url);
		if(container!=null&&TextUtils.equals(container.getHost(),uri.getHost())){
			InputStream input = null;
			String localPath = container.getLocalFile("http://" + uri.getHost() + uri.getPath());
			if (TaoLog.getLogStatus()) {
				TaoLog.d(TAG, "shouldInterceptRequest localPath: " + localPath);
			}
			try {
				if (localPath != null) {
					input = new FileInputStream(localPath);
				} else {
					// A path with no local file goes to the parent, as a missing file does.
					return super.shouldInterceptRequest(view,url);
				}
			} catch (FileNotFoundException e) {
				TaoLog.e(TAG, "shouldInterceptRequest file not exist");
				// A path that resolves but cannot be opened falls back to the parent.
				return super.shouldInterceptRequest(view,url);
			}
			String mimeType = WVUrlUtil.getMimeType(url);
			// The charset is always reported as utf-8, whatever the file holds.
			return new WebResourceResponse(mimeType,
					"utf-8", input);
		}else{
			return super.shouldInterceptRequest(view,url);
		}
	}

	/**
	 * The empty body means the parent's onLoadResource never runs.
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
	}
}
