/*
 * Parses a config response string into a map of per-key cache rules and, as a side effect, writes
 * global switches into static WVServerConfig fields. The constructor lets ApiResponse unwrap the
 * envelope. Only when that reports success and yields data does it create the map, so a failed
 * parse leaves urlcache null, which CacheRuleParser treats as having no rules.
 */
package android.taobao.windvane.cache.config;

import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.api.ApiResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheRule {
    /**
     * One rule entry. The pattern field is not filled by the constructor;
     * CacheRuleParser.isMatched compiles it on first use and caches it here.
     */
    static public class RuleData {
        public int cp;
        public String tp;

        public String v;

        public int ispagerule;

        public Pattern pattern;

    }

    private Map<String, RuleData> urlcache = null;

    public CacheRule(String dataString) throws JSONException {

        JSONObject jsObj = null;
        ApiResponse response = new ApiResponse();
        if (response.parseJsonResult(dataString).success) {
            jsObj = response.data;
        }
        if (jsObj != null) {
            urlcache = new HashMap<String, RuleData>();
            // An absent or zero "lock" enables caching; for example "lock":1 sets CACHE to false.
            WVServerConfig.CACHE = (jsObj.optInt("lock",
                                                 0) == 0);
            WVServerConfig.LOG = (jsObj.optInt("log") == 1);
            WVServerConfig.STATISTICS = (jsObj.optInt("statistics") == 1);
            WVServerConfig.DOMAIN_PATTERN = jsObj.optString("alidomain");
            // 重新生成domain匹配的pattern
            WVServerConfig.domainPat = null;
            // Without a "urlcache" object the map stays empty but non-null, so the rule set counts
            // as valid with zero entries.
            if (jsObj.has("urlcache")) {
                JSONObject res = jsObj.getJSONObject("urlcache");
                JSONObject value;
                RuleData resdata;
                for (Iterator<String> it = res.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // A value that is not a JSON object fails the cast here and aborts the whole
                    // constructor.
                    value = (JSONObject) res.get(key);
                    resdata = new RuleData();
                    // "cp" is required: getInt throws JSONException when it is missing, so no
                    // CacheRule is produced. The other fields fall back to empty strings or 0.
                    resdata.cp = value.getInt("cp");
                    resdata.tp = value.optString("tp");
                    resdata.v = value.optString("v");
                    resdata.ispagerule = value.optInt("ispagerule");
                    urlcache.put(key, resdata);

                }
            }
        }
    }

    /**
     * getter for urlcache.
     *
     * @return a Map type.
     */
    public Map<String, RuleData> getUrlcache() {
        return urlcache;
    }

    /**
     * setter for urlcache.
     *
     * @param urlcache
     *            for urlcache
     */
    public void setUrlcache(Map<String, RuleData> urlcache) {
        this.urlcache = urlcache;
    }

}
