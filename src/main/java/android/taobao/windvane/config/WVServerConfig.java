/*
 * Server-set static switches, plus a URL check against a domain regular expression that is
 * compiled lazily.
 */
package android.taobao.windvane.config;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 服务端下发的开关，由缓存规则（CacheRule）和url规则（URLRule）文件设置
 */
public class WVServerConfig {

    public static boolean CACHE = true;

    public static boolean URL_FILTER = true;

    public static boolean LOG = false;

    public static boolean STATISTICS = false;

    public static String DOMAIN_PATTERN = "";

    /**
     * 由DOMAIN_PATTERN生成，置为null后在下次使用时重新生成
     */
    public static Pattern domainPat = null;

    public static synchronized boolean isTrustedUrl(String url) {
        if (url == null) {
            return false;
        }
        // Compiled once and cached: after changing DOMAIN_PATTERN, set domainPat to null, or the
        // old pattern stays in use. An empty DOMAIN_PATTERN falls back to
        // WVConstants.DEFAULT_DOMAIN_PATTERN, and matches() needs the whole URL to fit.
        if (domainPat == null) {
            domainPat = Pattern.compile(TextUtils.isEmpty(DOMAIN_PATTERN)
                    ? WVConstants.DEFAULT_DOMAIN_PATTERN : DOMAIN_PATTERN);
        }
        return domainPat.matcher(url).matches();
    }
}
