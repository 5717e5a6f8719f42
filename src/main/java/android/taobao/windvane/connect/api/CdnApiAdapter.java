/*
 * Turns an ApiRequest into a GET URL under GlobalConfig.cdnConfigUrl, and the request body is
 * always empty. formatUrl stores the request in a field that wrapUrl then reads, so the two must
 * run in that order on the same instance.
 */
package android.taobao.windvane.connect.api;

import android.net.Uri;
import android.taobao.windvane.config.GlobalConfig;

/**
 * CDN拉取接口适配器<br>
 * 目前接口只有get命令，故只记录需要拼接的url。<br>
 * 格式：[cdnConfigUrl]/[APPKEY]-[TTID]-5.0.0[-DATA参数...]/[api]<br>
 *
 */
public class CdnApiAdapter implements IApiAdapter {

    private ApiRequest request;

    @Override
    public String formatUrl(ApiRequest request) {
        if (request == null) {
            return "";
        }
        this.request = request;

        return wrapUrl(GlobalConfig.cdnConfigUrl);
    }

    @Override
    public String formatBody(ApiRequest request) {
        return "";
    }

    private String wrapUrl(String baseUrl) {
        // A null or empty base URL yields "", as does a null request in formatUrl.
        if (baseUrl != null && baseUrl.length() > 0) {
            Uri base = Uri.parse(baseUrl);
            Uri.Builder urlBuilder = base.buildUpon();

            StringBuilder sbstr = new StringBuilder();
            sbstr.append(GlobalConfig.getInstance()
                                     .getAppKey())
                 .append("-")
                 .append(GlobalConfig.getInstance()
                                     .getTtid())
                 .append("-")
                 .append("5.0.0");
            // Data params are read by the keys "0", "1" and so on, up to the count. For example,
            // params "a" and "b" give <appKey>-<ttid>-5.0.0-a-b.
            int size = request.getDataParams()
                              .size();
            for (int i = 0; i < size; i++) {
                sbstr.append("-")
                     .append(request.getDataParam(String.valueOf(i)));
            }
            urlBuilder.appendPath(sbstr.toString());
            // The "api" param becomes the last path segment, such as cacheRule.json.
            urlBuilder.appendPath(request.getParam("api"));

            return urlBuilder.toString();
        }
        return "";
    }

}
