/*
 * Maps a URL to a target code and extracted parameters, using rules downloaded from a server and
 * cached in ConfigStorage. parse first reads an inline tag query parameter through parseByTag, and
 * only when that gives no positive code does it match the URL against the stored regex rules in
 * parseByRule. Rules sit in a static set that init loads lazily from stored JSON, and compiled
 * Patterns are cached by their pattern string. updateConf downloads new JSON once the stored
 * timestamp is older than 30 minutes, and saveRule checks it, stores it with a new timestamp and
 * reloads through init.
 */
package android.taobao.windvane.filter;

import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.ConnectManager;
import android.taobao.windvane.connect.HttpConnectListener;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.connect.api.ApiUrlManager;
import android.taobao.windvane.filter.rule.URLInfo;
import android.taobao.windvane.filter.rule.URLRule;
import android.taobao.windvane.util.ConfigStorage;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对传入的url进行解析规则的转换工具类
 */
public class WVUrlResolver {

    private static final String TAG = "WVUrlResolver";
    /**
     * A HashSet, so parseByRule visits rules in hash order, not in the order of the downloaded
     * list.
     */
    private static Set<URLRule.RuleData> urlRules = new HashSet<URLRule.RuleData>();
    /**
     * 存放编译后的Patter
     */
    private static Map<String, Pattern> rulePat = new HashMap<String, Pattern>();

    private final static String SPNAME = "UrlRuleStorage";
    /**
     * Name of the query parameter that parseByTag reads.
     */
    private final static String URL_FILTER_TAG = "_wv_url_hyid";
    /**
     * Set by init and checked by parse and parseByTag; once true, only saveRule runs init again.
     */
    private static boolean inited = false;

    /**
     * 解析url,返回URL解析信息
     * 
     * @param url
     * @return
     */
    public static URLInfo parse(String url) {
        if(!inited){
            init();
        }

        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The empty-rules check comes before the tag check, so with no rules loaded even a tagged
        // URL returns null.
        int size = urlRules.size();
        if (size == 0) {
            TaoLog.w(TAG, "parse url fail, urlRule is empty.");
            return null;
        }
        URLInfo info = parseByTag(url);
        // Falls back to the rules when the tag is missing or malformed, or when its code is zero
        // or negative, e.g. a tag starting "0;".
        if (info != null && info.getCode() > 0) {
            TaoLog.d(TAG, "parse url success through tag.");
            return info;
        } else {
            return parseByRule(url);
        }
    }

    /**
     * 根据规则解析
     * 
     * @param url
     * @return
     */
    private static URLInfo parseByRule(String url) {
        // The url is set before matching, so a URL no rule matches still returns a non-null info
        // carrying the url and an empty params map, with no code set here.
        URLInfo info = new URLInfo();
        info.setUrl(url);
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (URLRule.RuleData data : urlRules) {
            // 1.获取到规则以后,在规则地址池中获取到Pattern
            String patStr = data.getPattern();
            Pattern pat = rulePat.get(patStr);
            // A pattern that fails to compile is never cached, so it is compiled again on every
            // parse.
            if (pat == null) {
                try {
                    // 如果没有就生产Pattern
                    pat = Pattern.compile(patStr);
                    rulePat.put(patStr, pat);
                } catch (PatternSyntaxException e) {
                    TaoLog.e(TAG, "pattern:" + patStr);
                }
            }
            if (pat == null) {
                // An uncompilable pattern ends the whole search at once, returning info without
                // trying later rules and without setting params.
                return info;
            }
            // 2.进行规则于传入url的匹配,如果匹配成功进行进行处理
            Matcher matcher = pat.matcher(url);
            // matches() needs the whole URL to match the pattern, not just part of it.
            if (matcher.matches()) {
                // 获取匹配到的群组
                if (TaoLog.getLogStatus()) {
                    TaoLog.d(TAG, "url matched for pattern " + patStr);
                }
                info.setCode(data.getTarget());
                info.setRule(patStr);
                // 获取要操作的url参数类型
                int rtype = data.getRutype();
                if (rtype == 0) {
                    int count = matcher.groupCount();
                    Set<Map.Entry<String, Integer>> set = data.getIndexp().entrySet();
                    for (Map.Entry<String, Integer> indexp : set) {
                        int index = indexp.getValue();
                        if (count >= index) {
                            paramsMap.put(indexp.getKey(), matcher.group(index));
                        }
                    }
                } else if (rtype == 1) {
                    // For type 1, namep maps a query-parameter name in the URL to the output name,
                    // and empty or absent values are skipped. Any other type sets the code and
                    // rule but adds no params.
                    Set<Map.Entry<String, String>> set = data.getNamep().entrySet();
                    for (Map.Entry<String, String> namep : set) {
                        String val = WVUrlUtil.getParamVal(url, namep.getKey());
                        if (!TextUtils.isEmpty(val)) {
                            paramsMap.put(namep.getValue(), val);
                        }
                    }
                }
                // The first rule that matches, in the set's order, wins.
                break;
            }
        }
        info.setParams(paramsMap);
        return info;
    }

    /**
     * 根据传入的url信息转换URL
     * 
     * @param url
     * @return
     */
    public static String convert(String url) {
        // Returns the input unchanged.
        return url;
    }

    /**
     * 根据_wv_url_hyid标签解析url，格式为markcode;key1:value1,key2:value2;
     * 
     * @param url
     * @return
     */
    public static URLInfo parseByTag(String url) {
        if(!inited){
            init();
        }
        String tagVal = WVUrlUtil.getParamVal(url, WVUrlResolver.URL_FILTER_TAG);
        if (TextUtils.isEmpty(tagVal)) {
            return null;
        }
        URLInfo info = new URLInfo();
        info.setUrl(url);
        // The expected format is "code;out:param,...", and a tag without ';' returns null. With
        // tag "3;id:itemId" on a URL that has itemId=42, the result is code 3 and {id:"42"},
        // because each pair's right side names another query parameter of the same URL.
        if (!tagVal.contains(";")) {
            return null;
        }
        // 获取markcode
        int codeEnd = tagVal.indexOf(";");
        String code = TextUtils.substring(tagVal, 0, codeEnd);
        try {
            // A code that is not a number returns null; zero or a negative number parses and is
            // returned, and parse then falls back to the rules.
            info.setCode(Integer.parseInt(code));
        } catch (NumberFormatException e) {
            // markcode 不是数字时视为格式不正常
            return null;
        }
        // 获取参数列表
        Map<String, String> paramsMap = new HashMap<String, String>();
        String namep = TextUtils.substring(tagVal, (codeEnd + 1), tagVal.length());
        String nameps[] = namep.split(",");
        for (String p : nameps) {
            String sp[] = p.split(":");
            // Pairs that do not split into exactly two parts on ':' are skipped.
            if (sp.length == 2) { // 防止格式不正常的情况
                String val = WVUrlUtil.getParamVal(url, sp[1].trim());
                if (!TextUtils.isEmpty(val)) {
                    paramsMap.put(sp[0].trim(), val);
                }
            }
        }
        info.setParams(paramsMap);
        return info;
    }

    /**
     * 初始化urlRules
     */
    private static void init() {
        // Clears the pattern cache along with the rules, so patterns from replaced rules are
        // dropped.
        urlRules.clear();
        rulePat.clear();
        String content = ConfigStorage.getStringVal(SPNAME, "wv-data");
        URLRule urlRule = parseRule(content);
        // Rules are only added while URL_FILTER is on; otherwise the set stays empty and parse
        // returns null.
        if (urlRule != null && WVServerConfig.URL_FILTER) {
            List<URLRule.RuleData> list = urlRule.getRuleList();
            if (list != null) {
                for (URLRule.RuleData rule : list) {
                    urlRules.add(rule);
                }
            }
        }
        inited = true;
    }

    /**
     * 存储服务器取回来的规则配置 并初始化urlRules
     * 
     * @param result
     */
    private static void saveRule(String result) {
        if (TextUtils.isEmpty(result)) {
            return;
        }

        JSONObject jsonObj = null;
        ApiResponse response = new ApiResponse();
        // Only a response whose success flag is set gives data; anything else leaves the stored
        // rules untouched.
        if (response.parseJsonResult(result).success) {
            jsonObj = response.data;
        }

        if (jsonObj != null) {
            String content = jsonObj.toString();
            URLRule urlRule = parseRule(content);
            if (urlRule == null) {
                return;
            }

            // Content is stored only once parseRule accepts it, so a bad download keeps both the
            // old rules and the old timestamp, and the next updateConf tries again.
            ConfigStorage.putStringVal(SPNAME, "wv-data", content);
            ConfigStorage.putLongVal(SPNAME, "wv-time", System.currentTimeMillis());
            // 重新初始化
            init();
        }
    }

    /**
     * 规则是否过期 超过6小时（init 时为30分钟）
     * 
     * @param init
     * @return
     */
    public static boolean isExpired(boolean init) {
        long time = ConfigStorage.getLongVal(SPNAME, "wv-time");
        // A negative interval, as when the clock moved back, also counts as expired. Stored 7
        // hours ago, isExpired(false) is true; stored 20 minutes ago, isExpired(true) is false.
        long interval = System.currentTimeMillis() - time;
        long maxAge = 6 * 60 * 60 * 1000;
        if (init) {
            maxAge = 30 * 60 * 1000;
        }
        return ((interval > maxAge) || interval < 0);
    }

    /**
     * 解析URLRule对象 如果parse失败，返回null
     * 
     * @param content
     * @return URLRule对象
     */
    private static URLRule parseRule(String content) {
        URLRule urlRule = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                urlRule = new URLRule(content);
            } catch (JSONException e) {
                TaoLog.e(TAG, "parseRule error. content=" + content);
            }
        }
        // JSON that parses but has no rule list is treated as a failure too.
        if (urlRule == null || urlRule.getRuleList() == null) {
            if (TaoLog.getLogStatus()) {
                TaoLog.w(TAG, "parseRule fail, urlRule is null. content=" + content);
            }
            return null;
        }
        return urlRule;
    }

    /**
     * 从服务器端更新最新的配置。
     */
    public static void updateConf() {
        // Skips the download within 30 minutes of the last saved rules, since wv-time is written
        // only on a successful save.
        if (!WVUrlResolver.isExpired(true)) {
            TaoLog.w(TAG, "updateConf is too frequent.");
            return;
        }
        // 网络下载配置
        ConnectManager.getInstance().connect(ApiUrlManager.getFilterConfigUrl(), new HttpConnectListener<HttpResponse>() {
            @Override
            public void onFinish(HttpResponse data, int token) {

                // A missing response or body leaves the current rules and timestamp as they are.
                if (data == null || data.getData() == null) {
                    TaoLog.w(TAG, "onFinish: Url filter config is null");
                    return;
                }

                // 下载成功后，保存配置并生成URLRule对象
                try {
                    // The body bytes are decoded as UTF-8 before saveRule parses them.
                    String str = new String(data.getData(), "utf-8");
                    if (TaoLog.getLogStatus()) {
                        TaoLog.d(TAG, "onFinish: Download config success. content=" + str);
                    }
                    WVUrlResolver.saveRule(str);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getRuleConf() {
        // Returns the raw stored JSON, whether or not it was loaded into the rule set.
        return ConfigStorage.getStringVal(SPNAME, "wv-data");
    }
}
