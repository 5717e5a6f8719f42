/*
 * Builds URLs for configuration files on the CDN. The monitor, cache-rule and URL-rule addresses
 * are formatted once through WVApiWrapper with CdnApiAdapter and kept in static fields. The
 * getters are synchronized, so concurrent first calls compute each address only once. Module and
 * app URLs depend on their arguments and are rebuilt on every call.
 */
package android.taobao.windvane.connect.api;

import android.net.Uri;
import android.taobao.windvane.app.WebAppInfo;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.util.TaoLog;

/**
 * 网络接口地址管理类，API接口集中管理使用CDN<br>
 */
public class ApiUrlManager {
    private static String cacheConfigUrl = null;
    private static String filterConfigUrl = null;
    private static String monitorConfigUrl = null;

    // monitor配置
    public static synchronized String getMonitorConfigUrl() {
        // Only null triggers formatting, so the first result is kept for the process lifetime,
        // including an empty string. Later changes to cdnConfigUrl or app key are not picked up.
        if (monitorConfigUrl == null) {
            ApiRequest request = new ApiRequest();
            request.addParam("api", "monitor.json");
            monitorConfigUrl = WVApiWrapper.formatUrl(request, CdnApiAdapter.class);
        }
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ApiUrlManager", "monitor rule: " + monitorConfigUrl);
        }
        return monitorConfigUrl;
    }

    // 缓存配置
    public static synchronized String getCacheConfigUrl() {
        if (cacheConfigUrl == null) {
            ApiRequest request = new ApiRequest();
            request.addParam("api", "cacheRule.json");
            cacheConfigUrl = WVApiWrapper.formatUrl(request, CdnApiAdapter.class);
        }
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ApiUrlManager", "cache rule: " + cacheConfigUrl);
        }
        return cacheConfigUrl;
    }

    // url配置
    public static synchronized String getFilterConfigUrl() {
        if (filterConfigUrl == null) {
            ApiRequest request = new ApiRequest();
            request.addParam("api", "urlRule.json");
            filterConfigUrl = WVApiWrapper.formatUrl(request, CdnApiAdapter.class);
        }
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ApiUrlManager", "url rule: " + filterConfigUrl);
        }
        return filterConfigUrl;
    }

    /**
     * wap插件拉取的接口，每次拉取不同插件都需要不同的请求链接
     *
     * @param moduleName 模块名称
     * @return 插件配置的请求链接
     */
    public static String getWapModuleConfigUrl(String moduleName) {
        ApiRequest request = new ApiRequest();
        request.addParam("api", "waplugin.json");
        // Data param key "0" becomes the first dash segment after the version in CdnApiAdapter.
        // For module "foo" the path is <appKey>-<ttid>-5.0.0-foo/waplugin.json.
        request.addDataParam("0", moduleName);
        String mUrl = WVApiWrapper.formatUrl(request, CdnApiAdapter.class);
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ApiUrlManager", "wap module: " + moduleName + " " + mUrl);
        }
        return mUrl;
    }

    /**
     * 获得app升级链接，注意：因为内容根据app不同而不同，故不做单例的静态变量
     *
     * @param app 获得app
     * @return app升级链接
     */
    public static String getAppUrl(WebAppInfo app) {
        // Builds the path directly rather than through the adapter. For an app named "shop" with
        // seqId 3, version "1.0" and osv "2", it yields
        // <cdnConfigUrl>/shop-3-1.0-2-android/nativeapp.json.
        Uri base = Uri.parse(GlobalConfig.cdnConfigUrl);
        Uri.Builder urlBuilder = base.buildUpon();

        StringBuilder sbstr = new StringBuilder();
        sbstr.append(app.getName())
             .append("-")
             .append(app.getSeqId())
             .append("-")
             .append(app.getVersion())
             .append("-")
             .append(app.getOsv())
             .append("-")
             .append("android");
        // appendPath encodes the segment, so characters such as '/' in an app name cannot add
        // extra path levels.
        urlBuilder.appendPath(sbstr.toString());
        urlBuilder.appendPath("nativeapp.json");

        String updateUrl = urlBuilder.toString();
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ApiUrlManager", "app update url: " + updateUrl);
        }
        return updateUrl;
    }
}
