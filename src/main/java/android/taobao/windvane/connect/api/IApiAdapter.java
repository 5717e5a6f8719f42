/*
 * Turns an ApiRequest into a request URL and a request body.
 */
package android.taobao.windvane.connect.api;

public interface IApiAdapter {

    public String formatUrl(ApiRequest request);

    public String formatBody(ApiRequest request);
}
