/*
 * Shared names for the offline app folder, the assets folder, the index page, the config file and
 * the default MIME type.
 */
package android.taobao.windvane.app;

public class AppConfig {
    
    public static final String ASSETS_DIR       = "wvapp";

    // WVApp资源存放路径
    public static final String APP_ROOT_DIR     = "WVApp";

    public static final String APP_INDEX_URL    = "index.html";

    public static final String APP_CONF_FILE    = "app.conf";

    public static final String DEFAULT_MIME_TYPE = "text/html";
}
