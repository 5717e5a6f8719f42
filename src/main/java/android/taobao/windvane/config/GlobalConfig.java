/*
 * Process-wide settings: the Application context, two endpoint URLs defaulting to EnvEnum.ONLINE,
 * and init parameters held by a singleton. The static fields are public and mutable, so they can
 * be repointed before requests read them.
 */
package android.taobao.windvane.config;

import android.app.Application;
import android.taobao.windvane.WVAppParams;

/**
 * 全局配置：应用上下文、接口地址和初始化参数
 */
public class GlobalConfig {

    public static Application context;

    public static String baseUrl = EnvEnum.ONLINE.getMtopUrl();

    public static String cdnConfigUrl = EnvEnum.ONLINE.getCDNUrl();

    private static GlobalConfig instance = new GlobalConfig();

    private WVAppParams params = new WVAppParams();

    public static GlobalConfig getInstance() {
        return instance;
    }

    public void initParams(WVAppParams params) {
        // A null argument installs empty parameters, so the getters never see a null params.
        this.params = (params == null) ? new WVAppParams() : params;
    }

    /**
     * 未设置时返回空串
     */
    public String getAppKey() {
        return params.appKey == null ? "" : params.appKey;
    }

    public String getTtid() {
        return params.ttid == null ? "" : params.ttid;
    }
}
