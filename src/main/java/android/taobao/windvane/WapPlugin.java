/*
 * Process-wide singleton that resolves a WAP module URL through WapModule and then opens it in an
 * activity. gotoModule stores the context, activity class and params in fields, lazily builds one
 * WapModule, and asks it for the real URL with this object as listener. callback later reads those
 * fields to build the intent or to show an error toast. Because the fields are shared, a second
 * gotoModule call before the first callback replaces the target the first response will use.
 */
package android.taobao.windvane;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.activity.SimpleHybridActivity;
import android.taobao.windvane.config.WVConstants;
import android.taobao.windvane.module.WapModule;
import android.taobao.windvane.module.WapModuleListener;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.ParamsParcelable;
import android.widget.Toast;

/**
 * WAP插件类，单例形式
 */

public class WapPlugin implements WapModuleListener {

    private static WapPlugin wapPlugin = null;

    private Context context;

    private Class<?> cls;

    private WapModule wapModule;

    private ParamsParcelable params;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static WapPlugin getInstance() {
        if (wapPlugin == null) {
            wapPlugin = new WapPlugin();
        }
        return wapPlugin;
    }

    private WapPlugin() {
    }

    /**
     * 暴露给上层调用的接口，跳转到指定模块
     * 
     * @param context 上下文
     * @param mUrl WAP的项目URL
     */
    public void gotoModule(Context context, String mUrl) {
        // Defaults to SimpleHybridActivity with no params.
        gotoModule(context, mUrl, SimpleHybridActivity.class);
    }

    public void gotoModule(Context context, String mUrl, ParamsParcelable params) {
        gotoModule(context, mUrl, SimpleHybridActivity.class, params);
    }

    /**
     * 暴露给上层调用的接口，跳转到指定模块
     * 
     * @param context 上下文
     * @param mUrl WAP的项目URL
     * @param cls 指定的Activity
     */
    public void gotoModule(Context context, String mUrl, Class<?> cls) {
        gotoModule(context, mUrl, cls, null);
    }

    public void gotoModule(Context context, String mUrl, Class<?> cls,
            ParamsParcelable params) {
        this.cls = cls;
        this.context = context;
        this.params = params;
        // Created once and bound to the application context rather than to the context passed in.
        if (wapModule == null) {
            wapModule = new WapModule((Application) context.getApplicationContext());
        }
        // The result arrives through callback, which uses the fields set just above.
        wapModule.getRealUrl(mUrl, this);
    }

    /**
     * Builds the intent from the fields stored by gotoModule. url and data always go in as extras,
     * params only when non-null.
     */
    private void jumpTo(String url, byte[] data) {

        Intent intent = new Intent();
        intent.setClass(context, cls);
        intent.putExtra(WVConstants.INTENT_EXTRA_URL, url);
        intent.putExtra(WVConstants.INTENT_EXTRA_DATA, data);
        if (params != null) {
            intent.putExtra(WVConstants.INTENT_EXTRA_PARAMS, params);
        }

        // A missing activity is logged, not thrown.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TaoLog.e("WapPlugin",
                           "ActivityNotFoundException, jumpTo module fail. cls: "
                                   + cls.getName() + ";url: " + url);
        }
    }

    @Override
    public void callback(String moduleName, String url, byte[] data, int resCode,
            String errorDiscription) {
        // SUCCESS with a URL opens the page, and FAIL shows an error toast. Any other code does
        // nothing visible.
        if (resCode == SUCCESS && url != null) {
            // Checking the log status first avoids building the message string when logging is
            // off.
            if (TaoLog.getLogStatus()) {
                TaoLog.d("WapPlugin", "gotoModule module success. moduleName: "
                                          + moduleName + ";url: " + url);
            }
            jumpTo(url, data);
        }
        if (resCode == FAIL) {
            if (TaoLog.getLogStatus()) {
                TaoLog.w("WapPlugin", "gotoModule module not exist. moduleName: "
                                          + moduleName + ";url: " + url
                                          + ";resCode: " + resCode + ";errorDiscription: "
                                          + errorDiscription);
            }

            Toast.makeText(context, "对不起，系统出现异常", Toast.LENGTH_SHORT).show();
        }
        // Drops the reference to the caller's context once the response is handled, whatever the
        // code.
        context = null;
    }
}
