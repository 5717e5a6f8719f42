/*
 * Result of HttpConnector: status code, header map and body bytes, with code 0 and a null body
 * until set.
 */
package android.taobao.windvane.connect;

import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

    private int httpCode;

    /**
     * 头名称为小写，不为null
     */
    private Map<String, String> headers = new HashMap<String, String>();

    private byte[] data;

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Only exactly 200 counts; 204 or 304 return false.
     */
    public boolean isSuccess() {
        return httpCode == 200;
    }
}
