/*
 * Mutable holder filled through its setters and handed to UrlFilterListener.onUrlIntercept; it
 * keeps the url, a numeric code and the matched rule text next to the extracted parameters.
 */
package android.taobao.windvane.filter.rule;

import java.util.HashMap;
import java.util.Map;

/**
 * url的解析结果：规则的目标code和取出的参数
 */
public class URLInfo {

    private String url;

    private int code;

    private String rule;

    /**
     * Starts as an empty map, so getParams yields null only after setParams(null); the map
     * returned is the live one, so callers can add to it.
     */
    private Map<String, String> params = new HashMap<String, String>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
