/*
 * Activity that shows an installed offline web app from local files. onCreate installs
 * AppWebViewClient on the base class's WebView, then loadUrl takes the current container from
 * ContainerManager. It maps the intent's URL, or the app's index page when none is given, to a
 * file inside the app folder. loadLocalUrl reads that file and feeds it to the WebView as UTF-8
 * HTML under the web URL. A null container, path or file ends in false and a failure toast.
 */
package android.taobao.windvane.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.taobao.windvane.app.AppContainer;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.config.WVConstants;
import android.taobao.windvane.file.FileAccesser;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.AppWebViewClient;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

/**
 * 离线包加载主页Activity
 */
public class AppHybridActivity extends BaseHybridActivity {

    private static final String TAG = "AppHybridActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is set before any loading, so even the first page goes through it.
        mViewController.getWebview().setWebViewClient(new AppWebViewClient(this));

        setContentView(mViewController);
        Intent intent = getIntent();
        String url = intent.getStringExtra(WVConstants.INTENT_EXTRA_URL);
        boolean result = loadUrl(url);
        if (!result) {
            Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
        }
    }

    protected boolean loadUrl(String url) {
        AppContainer container = ContainerManager.getInstance().getContainer();
        if (container != null) {
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "start load url, find AppContainer.");
            }
            String localUrl = null;
            if (TextUtils.isEmpty(url)) {
                url = container.getIndexUrl();
                localUrl = container.getLocalIndexFile();
            } else {
                // getLocalFile returns null for paths that escape the app folder, which
                // loadLocalUrl turns into false.
                localUrl = container.getLocalFile(url);
            }
            return loadLocalUrl(localUrl, url);
        }
        return false;
    }

    private boolean loadLocalUrl(String localUrl, String url) {
        if (localUrl == null) {
            return false;
        }
        byte[] data = FileAccesser.read(localUrl);
        if (data != null) {
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "find local data. localUrl: " + localUrl);
            }
            String dataStr = "";
            try {
                // If decoding throws, the empty string is kept, still loaded, and true is
                // returned.
                dataStr = new String(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "start loadDataWithBaseURL. url: " + url);
            }

            // 低版本系统使用本地文件路径作为baseUrl
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                url = "file://" + localUrl;
            // Passing the web URL as both base and history URL makes relative links in the page
            // resolve against the app's web address.
            mViewController.getWebview().loadDataWithBaseURL(url, dataStr, "text/html",
                                                             "utf-8", url);
            return true;
        }
        return false;
    }
}
