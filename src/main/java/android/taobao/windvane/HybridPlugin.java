/*
 * Global setup and switches for the hybrid WebView layer. init stores the application context in
 * GlobalConfig, then sets up cookies, config params, tracking and the cache in that order, and
 * sets the initialized flag last. isInitialized therefore turns true only after every step returns
 * without throwing. The other methods change shared static state in GlobalConfig, TaoLog and
 * DebugToolsHelper, or forward to the CacheManager singleton.
 */
package android.taobao.windvane;

import android.app.Application;
import android.content.Context;
import android.taobao.windvane.cache.CacheManager;
import android.taobao.windvane.config.EnvEnum;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.monitor.UserTrackUtil;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.WVCookieManager;

public class HybridPlugin {
    
    /**
     * Set only by init and never reset here, so an init that throws leaves it false.
     */
    private static boolean initialized = false;

    public static void init(Context context, WVAppParams params) {
        // The short form uses no preload zip and flag 10, both passed to CacheManager unchanged.
        init(context, null, 10, params);
    }

    public static void init(Context context, String preloadZipFile, int flag, 
            WVAppParams params) {
        // Fails fast because every later step is handed this context.
        if (context == null) {
            throw new NullPointerException("init error, context is null");
        }
        
        // The cast requires the application context to be an Application instance.
        GlobalConfig.context = (Application)context.getApplicationContext();
        WVCookieManager.onCreate(context);
        GlobalConfig.getInstance().initParams(params);
        UserTrackUtil.init();
        CacheManager.getInstance().init(context, preloadZipFile, flag);

        initialized = true;
    }
    
    public static void preloadResource(Context context, String preloadZipFile) {
        // Unlike init, this sets up nothing else: it refreshes the cache config with true, then
        // unpacks the given zip.
        CacheManager.getInstance().updateConfig(true);
        CacheManager.getInstance().unPackRes(context, preloadZipFile);
    }

    public static void openLog(boolean bLog) {
        TaoLog.setLogSwitcher(bLog);
    }

    /**
     * 清除所有缓存
     * @param context Application.
     */
    public static void clearCache(Context context) {
        CacheManager.getInstance().clearCache(context);
    }

    /**
     * 通过配置文件判断指定URL是否是受信的URL
     * @param url 待传入的url.
     */
    public static boolean isTrustedUrl(String url) {
        return WVServerConfig.isTrustedUrl(url);
    }

    /**
     * 线上/线下切换，请设置EnvEnum.ONLINE。
     * 此方法不推荐使用
     * @param mode 指定环境.
     */
    @Deprecated
    public static void setEnvMode(int mode) {
        // Any int other than the DAILY or PRE key, unknown values included, selects the ONLINE
        // URLs.
        if (mode == EnvEnum.DAILY.getKey()) {
            GlobalConfig.baseUrl = EnvEnum.DAILY.getMtopUrl();
            GlobalConfig.cdnConfigUrl = EnvEnum.DAILY.getCDNUrl();
        } else if (mode == EnvEnum.PRE.getKey()) {
            GlobalConfig.baseUrl = EnvEnum.PRE.getMtopUrl();
            GlobalConfig.cdnConfigUrl = EnvEnum.PRE.getCDNUrl();
        } else {
            GlobalConfig.baseUrl = EnvEnum.ONLINE.getMtopUrl();
            GlobalConfig.cdnConfigUrl = EnvEnum.ONLINE.getCDNUrl();
        }
    }

    /**
     * 设置当前环境
     * @param env 指定的运行环境
     */
    public static void setEnvMode(EnvEnum env) {
        // Null is ignored and the current URLs stay in place, unlike the int form, which defaults
        // to ONLINE.
        if (env != null) {
            GlobalConfig.baseUrl = env.getMtopUrl();
            GlobalConfig.cdnConfigUrl = env.getCDNUrl();
        }
    }

    /**
     * 设置调试开关
     * @param switcher Debug switcher.
     */
    public static void setDebug(boolean switcher) {
        DebugToolsHelper.DEBUG = switcher;
    }

    /**
     * WindVane是否初始化
     */
    public static boolean isInitialized() {
        return initialized;
    }
}
