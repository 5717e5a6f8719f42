/*
 * Parses a text result into a JSONObject and flags whether that worked.
 */
package android.taobao.windvane.connect.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDN返回内容的解析：内容本身是一个JSON对象，即为data
 */
public class ApiResponse {

    public boolean success = false;

    public JSONObject data;

    /**
     * Both fields are reset first, so reuse keeps no old result. Null text, invalid JSON or a
     * top-level array leaves success false and data null.
     */
    public ApiResponse parseJsonResult(String result) {
        data = null;
        success = false;
        if (result != null) {
            try {
                data = new JSONObject(result);
                success = true;
            } catch (JSONException e) {
                data = null;
            }
        }
        return this;
    }
}
