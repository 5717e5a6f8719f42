/*
 * Intercepts URLs opened in a WebView. doFilter asks WVUrlResolver for a URLInfo and, when the
 * code is positive, posts it to a main-looper Handler so the listener's onUrlIntercept runs on the
 * main thread. Construction starts a rule update, and parseURL refreshes stale rules, obeys the
 * WVServerConfig.URL_FILTER switch and reports each parse result to the debug panel.
 */
package android.taobao.windvane.filter;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.filter.rule.URLInfo;
import android.taobao.windvane.util.TaoLog;

/**
 * 用于处理通过webview打开的url的过滤,拦截需要处理的url。<br>
 * 
 */
public class TBUrlFilter extends UrlFilter implements Handler.Callback {

    private static final String TAG = "TBUrlFilter";
    /**
     * Marks messages carrying an intercepted URLInfo, so handleMessage claims only its own
     * messages.
     */
    private static final int WHAT_INTERCEPT_SUCCESS = 0x19A;
    private Application mContext;
    private UrlFilterListener listener;
    private Handler mHandler;

    /**
     * 初始化TaoBaoUrlFilter
     * 
     * @param context
     *            上下文
     * @param filterListener
     *            过滤成功后的回调接口
     */
    public TBUrlFilter(Context context, UrlFilterListener filterListener) {
        this.mContext = (Application)context.getApplicationContext();
        this.listener = filterListener;
        // Bound to the main looper with this object as callback, so handleMessage runs on the main
        // thread whatever thread called doFilter.
        this.mHandler = new Handler(Looper.getMainLooper(), this);
        init();
    }

    /**
     * This constructor leaves listener and mHandler null, so doFilter always returns false and
     * doResult posts nothing; parseURL still works.
     */
    public TBUrlFilter(Context context) {
        this.mContext = (Application)context.getApplicationContext();
        init();
    }

    private void init() {
        // 初始化分析规则
        WVUrlResolver.updateConf();
    }

    @Override
    public boolean doFilter(String url) {
        if (TaoLog.getLogStatus()) {
            TaoLog.d(TAG, "doFilter: url=" + url);
        }
        // 页面开关开启后才响应网页内容
        if (!available || listener == null) {
            // available comes from UrlFilter and is switched with setAvailable.
            return false;
        }
        URLInfo info = parseURL(url);
        // A null result or a code of zero or less means no interception, and doFilter returns
        // false.
        if (info != null && info.getCode() > 0) {
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "doFilter success. url=" + info.getUrl() + ";code=" + info.getCode());
            }
            doResult(info);
            return true;
        }
        return false;
    }

    public URLInfo parseURL(String url) {

        if(url == null) return null;

        // Uses the 6-hour limit; updateConf then applies its own 30-minute check and downloads
        // asynchronously, so this call still parses with the rules already loaded.
        if (WVUrlResolver.isExpired(false)) {
            if (TaoLog.getLogStatus()) {
                TaoLog.w(TAG, "parseURL: config is expired, parse from old. url=" + url);
            }
            WVUrlResolver.updateConf();
        }
        // With the switch off, this returns null even when rules are loaded.
        if (!WVServerConfig.URL_FILTER) {
            TaoLog.w(TAG, "parseURL: url filter is lock.");
            return null;
        }

        URLInfo info = WVUrlResolver.parse(url);
        if (info != null) {
            // Sends the code as text and the params map via toString to the rule panel; this does
            // nothing unless DEBUG is on.
            DebugToolsHelper.sendRuleMsg(mContext, info.getUrl(),  String.valueOf(info.getCode()), info.getParams().toString());
        }
        return info;
    }

    /**
     * 解析成功后的处理
     * 
     * @param info
     */
    protected void doResult(URLInfo info) {
        if (mHandler != null) {
            // Message.obtain takes a message from the shared pool rather than allocating one.
            Message msg = Message.obtain();
            msg.what = WHAT_INTERCEPT_SUCCESS;
            msg.obj = info;
            mHandler.sendMessage(msg);
        }
    }

    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_INTERCEPT_SUCCESS:
                Object obj = msg.obj;
                if (listener != null && obj instanceof URLInfo) {
                    // The second argument is always 0 here.
                    listener.onUrlIntercept((URLInfo)obj, 0);
                }
                return true;
        }
        return false;
    }

}
