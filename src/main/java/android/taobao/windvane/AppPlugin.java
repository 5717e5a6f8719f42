/*
 * Static entry points for offline web app packages, each forwarding to the ContainerManager
 * singleton. load registers the given host first, and only when that succeeds does it start an
 * activity: AppHybridActivity unless another class is given, with optional parcelable params as an
 * extra. install, uninstall, register, unregister and update pass straight through to the manager.
 * uninstall and unregister report true whatever the manager does.
 */
package android.taobao.windvane;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.activity.AppHybridActivity;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.app.WebAppInfo;
import android.taobao.windvane.app.update.UpdateListener;
import android.taobao.windvane.config.WVConstants;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.ParamsParcelable;

import java.io.File;

/**
 * WebApp插件类
 */

public class AppPlugin {

    public static void init(Context context) {
        ContainerManager.getInstance().init(context);
    }

    public static boolean load(Context context, String host) {
        return load(context, host, null, null);
    }

    public static boolean load(Context context, String host, Class<?> cls,
            ParamsParcelable params) {

        // Registration gates the launch. A false from the manager means no activity is started and
        // load returns false.
        if (!AppPlugin.register(host)) {
            return false;
        }

        Intent intent = new Intent();
        // A null class falls back to AppHybridActivity, which loads pages from ContainerManager's
        // current container.
        if (cls == null) {
            cls = AppHybridActivity.class;
        }
        intent.setClass(context, cls);
        if (params != null) {
            intent.putExtra(WVConstants.INTENT_EXTRA_PARAMS, params);
        }

        // A missing activity is logged and turned into false rather than thrown to the caller.
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            TaoLog.d("AppPlugin", "ActivityNotFoundException, load plugin fail. cls: "
                                   + cls.getName() + ";host: " + host);
            return false;
        }
    }

    /**
     * 资源包的安装
     */
    public static boolean install(File wvappZipFile) {
        return ContainerManager.getInstance().install(wvappZipFile, 0);
    }
    
    public static boolean uninstall(String host) {
        ContainerManager.getInstance().uninstall(host);
        return true;
    }
    
    public static boolean register(String host) {
        return ContainerManager.getInstance().register(host);
    }
    
    public static boolean unregister(String host) {
        ContainerManager.getInstance().unregister(host);
        return true;
    }
    
    public static void update(WebAppInfo info, boolean onlyCheck, UpdateListener callback) {
        ContainerManager.getInstance().update(info, onlyCheck, callback);
    }
}
