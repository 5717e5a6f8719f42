/*
 * Plain holder of app identity and device strings that HybridPlugin.init hands to
 * GlobalConfig.initParams.
 */
package android.taobao.windvane;

/**
 * Windvane初始化参数
 */
public class WVAppParams {

    public String appKey;
    public String appTag;
    public String appSecret;
    public String ttid;
    public String deviceId;
    public String imei;
    public String imsi;
    public String appVersion;
}
