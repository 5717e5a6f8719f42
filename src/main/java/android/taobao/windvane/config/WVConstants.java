package android.taobao.windvane.config;

public class WVConstants {

    // intent extra中包含URL的key
    public static final String INTENT_EXTRA_URL = "URL";
    // intent extra中包含data的key
    public static final String INTENT_EXTRA_DATA = "DATA";
    // intent extra中包含params的key
    public static final String INTENT_EXTRA_PARAMS = "PARAMS";

    /**
     * Matches http or https, optional subdomain labels, then one of the listed .com domains,
     * tb/tbcdn/weibo .cn, or lwurl.to, where the host ends: an optional port, then a path, query or fragment.
     */
    public static final String DEFAULT_DOMAIN_PATTERN = "^(http|https)://([^/\\?#]+\\.)*((taobao|tmall|juhuasuan|hitao|taobaocdn|alipay|etao"
                                                                + "|alibaba|aliyun|alimama|weibo|tanx|laiwang|alicdn|mmstat)\\.com|(tb|tbcdn|weibo)\\"
                                                                + ".cn|lwurl\\.to)(:\\d+)?([/\\?#].*)?";
}
