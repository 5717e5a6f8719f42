/*
 * Performs one blocking GET and collects the status, lower-cased headers and body into an
 * HttpResponse; an IOException is logged and the partly filled response is returned.
 */
package android.taobao.windvane.connect;

import android.taobao.windvane.file.FileAccesser;
import android.taobao.windvane.util.TaoLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * 同步的HTTP GET请求
 */
public class HttpConnector {

    private static final int TIMEOUT = 20000;

    public HttpResponse syncConnect(String url) {
        return syncConnect(new HttpRequest(url));
    }

    /**
     * @return 连接失败时返回的响应isSuccess()为false
     */
    public HttpResponse syncConnect(HttpRequest request) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // Each limit is 20000 ms: one for connecting and one for each read.
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setInstanceFollowRedirects(request.isRedirect());
            conn.setUseCaches(false);
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            response.setHttpCode(conn.getResponseCode());
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // The entry with a null key holds the status line and is skipped; for a repeated
                // header only the first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    response.getHeaders().put(header.getKey().toLowerCase(), header.getValue().get(0));
                }
            }
            // Codes below 400 read the normal stream and others the error stream, which can be
            // null and then leaves data null. E.g. a 404 keeps its body, but isSuccess() is false.
            InputStream in = response.getHttpCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                response.setData(FileAccesser.read(in));
                in.close();
            }
        } catch (IOException e) {
            // If the connection fails before a status arrives, httpCode stays 0.
            TaoLog.e("HttpConnector", "syncConnect error. url=" + request.getUrl() + "; " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }
}
