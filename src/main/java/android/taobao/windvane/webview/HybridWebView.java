/*
 * Sets up a WebView for the hybrid container. The constructor enables JavaScript, installs a
 * HybridWebViewClient, creates the event context and reports creation to the debug tools; destroy
 * reports removal before tearing down. Status messages posted through onMessage reach the callback
 * on the main thread.
 */
package android.taobao.windvane.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.taobao.windvane.debug.DebugConstants;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.webkit.WebView;

/**
 * 默认开启JavaScript并使用HybridWebViewClient的WebView。
 * 页面状态（400：开始加载；401：加载完成；402：加载失败）交给其Handler。
 */
public class HybridWebView extends WebView {

    private Handler mHandler;

    private WVCallBackContext callBackContext;

    private long loadTimestamp;

    public HybridWebView(Context context) {
        this(context, null);
    }

    /**
     * @param callback 处理页面状态消息，可为null
     */
    public HybridWebView(Context context, Handler.Callback callback) {
        super(context);
        // Bound to the main looper, so onMessage may be called from any thread while the callback
        // still runs on the UI thread; a null callback leaves the messages unhandled.
        mHandler = new Handler(Looper.getMainLooper(), callback);
        callBackContext = new WVCallBackContext(this);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new HybridWebViewClient(context));
        DebugToolsHelper.sendWebViewMsg(context, DebugConstants.WebViewSwitchEnum.CREATE.getValue());
    }

    public void onMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    public Handler getWVHandler() {
        return mHandler;
    }

    public WVCallBackContext getWVCallBackContext() {
        return callBackContext;
    }

    public void setLoadTimestamp(long timestamp) {
        loadTimestamp = timestamp;
    }

    @Override
    public void destroy() {
        DebugToolsHelper.sendWebViewMsg(getContext(), DebugConstants.WebViewSwitchEnum.DESTROY.getValue());
        super.destroy();
    }
}
