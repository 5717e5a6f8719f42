/*
 * Process-wide registry pairing compiled url patterns with scripts: addPatch fills it, and execute
 * runs every script whose pattern matches the whole url, in the order the patches were added.
 */
package android.taobao.windvane.jsbridge;

import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 页面加载完成后，对匹配的url执行宿主添加的脚本补丁
 */
public class WVJsPatch {

    private static WVJsPatch instance = new WVJsPatch();

    /**
     * Pattern keeps identity equality, so adding the same regex twice stores two entries and both
     * scripts run.
     */
    private Map<Pattern, String> patches = new LinkedHashMap<Pattern, String>();

    public static WVJsPatch getInstance() {
        return instance;
    }

    /**
     * @param urlRegex 需要整体匹配的url正则
     * @param script   要执行的脚本
     */
    public synchronized void addPatch(String urlRegex, String script) {
        patches.put(Pattern.compile(urlRegex), script);
    }

    public synchronized void execute(WebView webview, String url) {
        if (url == null) {
            return;
        }
        for (Map.Entry<Pattern, String> patch : patches.entrySet()) {
            if (patch.getKey().matcher(url).matches()) {
                webview.evaluateJavascript(patch.getValue(), null);
            }
        }
    }
}
