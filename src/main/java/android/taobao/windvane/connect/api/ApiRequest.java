/*
 * Collects request parameters in two separate maps, one for call parameters and one for data
 * parameters, which an IApiAdapter can turn into a URL or a body.
 */
package android.taobao.windvane.connect.api;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口请求参数：接口参数（如api）和数据参数
 */
public class ApiRequest {

    private Map<String, String> params = new HashMap<String, String>();

    private Map<String, String> dataParams = new HashMap<String, String>();

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public void addDataParam(String key, String value) {
        dataParams.put(key, value);
    }

    public String getDataParam(String key) {
        return dataParams.get(key);
    }

    public Map<String, String> getDataParams() {
        // Returns the live map, so changes by the caller alter the request.
        return dataParams;
    }
}
