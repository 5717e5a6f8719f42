/*
 * Keeps one parsed CacheRule built from the JSON stored under "wv-data" in the "CacheRuleStorage"
 * store, with the save time under "wv-time". The constructor loads it eagerly, and getCacheRule
 * retries the load while nothing valid is held. saveConfigData replaces both the in-memory rules
 * and the stored pair. getRuleData looks up an exact key, while isMatched scans every entry by its
 * cp mode.
 */
package android.taobao.windvane.cache.config;

import android.taobao.windvane.cache.config.CacheRule.RuleData;
import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.util.ConfigStorage;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地缓存策略解析类
 *
 */
public class CacheRuleParser {

    private CacheRule cacheRule = null;
    private static final String SPNAME = "CacheRuleStorage";

    public CacheRuleParser() {
        getCacheRule();
    }

    /**
     * When stored content is missing or unparsable, the field stays null and each later call reads
     * storage and parses again.
     */
    private CacheRule getCacheRule() {
        if (cacheRule == null) {
            String content = ConfigStorage.getStringVal(SPNAME, "wv-data");
            cacheRule = parseRule(content);
            return cacheRule;
        } else {
            return cacheRule;
        }
    }

    /**
     * <p>
     * 获取缓存策略配置信息
     *
     * @return 空：未获取到规则。<br>
     * 非空：规则json串。
     */
    public String getRuleConfig() {
        return ConfigStorage.getStringVal(SPNAME, "wv-data");
    }

    /**
     * <p>
     * 获取缓存策略解析后的RuleData对象
     *
     * @param url url
     * @return 包含当前URL的缓存策略具体信息的RuleData对象
     */
    public RuleData getRuleData(String url) {
        CacheRule cacheRule = getCacheRule();
        if (cacheRule != null) {
            Map<String, RuleData> urlcache = cacheRule.getUrlcache();
            if (urlcache != null) {
                RuleData ruleData = urlcache.get(url);
                // Only cp == 1 entries are returned here, so regex rules (cp == 0) are reachable
                // only through isMatched.
                if (ruleData != null && 1 == ruleData.cp) {
                    return ruleData;
                }
            }
        }
        return null;
    }

    /**
     * <p>
     * 获取是否需要更新本地资源缓存策略配置;<br>
     * 距上次保存超过6小时(longTime为true时为30分钟)或时间异常时需要更新;
     *
     * @param longTime 为true时使用30分钟的更新间隔,否则为6小时
     * @return true需要更新;false不需要更新
     */
    public boolean isNeedUpdate(boolean longTime) {
        long saveTime = ConfigStorage.getLongVal(SPNAME, "wv-time");
        long cost = System.currentTimeMillis() - saveTime;
        // Six hours is 21,600,000 ms and thirty minutes is 1,800,000 ms. For example, data saved
        // two hours ago gives cost 7,200,000, so false is returned with longTime false and true
        // with longTime true.
        long step = 6 * 60 * 60 * 1000;
        if (longTime) {
            step = 30 * 60 * 1000;
        }
        // A negative cost means the clock is now earlier than the saved time, which also forces an
        // update.
        return (cost > step) || cost < 0;
    }

    /**
     * <p>
     * 将接口返回的规则信息保存到本地
     *
     * @param result 接口返回JSONObject
     */
    public void saveConfigData(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }

        JSONObject jsonObj = null;
        ApiResponse response = new ApiResponse();
        if (response.parseJsonResult(result).success) {
            jsonObj = response.data;
        }
        if (jsonObj != null) {
            // What gets stored is the re-serialized data object, not the raw result string.
            String content = jsonObj.toString();
            // A failed parse keeps the loaded rules and writes nothing. Data and time are stored
            // only together, after a successful parse.
            CacheRule parsed = parseRule(content);
            if (parsed == null) {
                return;
            }
            cacheRule = parsed;
            ConfigStorage.putStringVal(SPNAME, "wv-data", content);
            ConfigStorage.putLongVal(SPNAME, "wv-time", System.currentTimeMillis());
        }
    }

    /**
     * Returns null for empty content, a JSONException, or an envelope that did not succeed
     * (urlcache null), so callers need only a null check.
     */
    private CacheRule parseRule(String content) {
        CacheRule cacheRule = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                cacheRule = new CacheRule(content);
            } catch (JSONException e) {
                TaoLog.e("CacheRuleParser", "parseRule error. content=" + content);
            }
        }
        if (cacheRule == null || cacheRule.getUrlcache() == null) {
            if (TaoLog.getLogStatus()) {
                TaoLog.w("CacheRuleParser", "parseRule: cacheRule is null. content=" + content);
            }
            return null;
        } else {
            return cacheRule;
        }
    }

    /**
     * <p>
     * 本地缓存策略正则表达式验证
     *
     * @param url 需要验证url
     * @return Rule具体内容或者null
     */
    public RuleData isMatched(String url) {
        // Reads the field directly rather than through getCacheRule, so a missing rule set is not
        // reloaded here.
        if (url == null || cacheRule == null || cacheRule.getUrlcache() == null) {
            return null;
        }
        Set<Entry<String, RuleData>> rules = cacheRule.getUrlcache()
                                                      .entrySet();
        // HashMap order is unspecified, so when several entries match, which one is returned is
        // not fixed.
        for (Entry<String, RuleData> entry : rules) {
            RuleData ruleData = entry.getValue();
            if (ruleData == null) {
                continue;
            }
            String patStr = entry.getKey();
            // cp 0 means the key is a regex that must match the whole URL, and cp 1 means the key
            // is a URL prefix. Any other cp value is skipped.
            if (ruleData.cp == 0) {
                // The compiled pattern is cached on the RuleData. An invalid regex leaves it null,
                // so compilation is retried and logged on every call.
                if (ruleData.pattern == null) {
                    try {
                        ruleData.pattern = Pattern.compile(patStr);
                    } catch (PatternSyntaxException e) {
                        TaoLog.e("CacheRuleParser", "PatternSyntaxException, pattern:" + patStr);
                    }
                }
                if (ruleData.pattern != null) {
                    Matcher matcher = ruleData.pattern.matcher(url);
                    if (matcher.matches()) {
                        return ruleData;
                    }
                }
            } else if (ruleData.cp == 1) {
                if (url.startsWith(patStr)) {
                    return ruleData;
                }
            }
        }
        return null;
    }
}
