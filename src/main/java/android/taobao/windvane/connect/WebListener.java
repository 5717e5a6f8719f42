/*
 * Callback for received web data: body bytes, header map and a token.
 */
package android.taobao.windvane.connect;

import java.util.Map;

public interface WebListener {

    public void callback(byte[] data, Map<String, String> header, int token);
}
