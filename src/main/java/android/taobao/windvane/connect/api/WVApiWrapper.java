/*
 * Builds a request URL through an adapter instance created fresh on each call.
 */
package android.taobao.windvane.connect.api;

public class WVApiWrapper {

    /**
     * 用指定的适配器生成请求url，适配器无法创建时返回null
     */
    public static String formatUrl(ApiRequest request, Class<? extends IApiAdapter> adapterClass) {
        try {
            // Needs an accessible no-argument constructor; exceptions thrown by formatUrl itself
            // are not caught.
            return adapterClass.newInstance().formatUrl(request);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
