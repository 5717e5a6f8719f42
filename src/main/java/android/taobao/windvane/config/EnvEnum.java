/*
 * Three deployment environments, each with a numeric key, an API endpoint returned by getMtopUrl
 * and a config CDN base returned by getCDNUrl; GlobalConfig starts from ONLINE's pair.
 */
package android.taobao.windvane.config;

/**
 * 运行环境。地址属于各自的部署，这里是example.com下的占位地址。
 */
public enum EnvEnum {
    /**
     * Keys run 0, 1, 2 in declaration order.
     */
    ONLINE(0, "http://api.example.com/rest/api3.do", "http://cdn.example.com/config"),
    PRE(1, "http://api.pre.example.com/rest/api3.do", "http://cdn.pre.example.com/config"),
    DAILY(2, "http://api.daily.example.com/rest/api3.do", "http://cdn.daily.example.com/config");

    private int key;
    private String mtopUrl;
    private String cdnUrl;

    private EnvEnum(int key, String mtopUrl, String cdnUrl) {
        this.key = key;
        this.mtopUrl = mtopUrl;
        this.cdnUrl = cdnUrl;
    }

    public int getKey() {
        return key;
    }

    public String getMtopUrl() {
        return mtopUrl;
    }

    public String getCDNUrl() {
        return cdnUrl;
    }
}
