/*
 * Request settings for HttpConnector: the URL, optional headers and whether redirects are
 * followed, which is true by default.
 */
package android.taobao.windvane.connect;

import java.util.Map;

public class HttpRequest {

    private String url;

    private Map<String, String> headers;

    private boolean redirect = true;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * @param headers 请求头，null表示没有
     */
    public void setHeaders(Map<String, String> headers) {
        // The map is stored as given, so later changes to it reach the request.
        this.headers = headers;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }
}
