/*
 * Classifies urls by path extension, using getExtension and a fixed table from extension to MIME
 * type; it also reads and appends query parameters and checks for http(s) schemes.
 */
package android.taobao.windvane.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * 按url路径的扩展名判断资源类型
 */
public class WVUrlUtil {

    /**
     * Keys are lowercase extensions; only these nine map to a type, and anything else is unknown.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
    }

    /**
     * 去掉query和fragment后路径的扩展名（小写），没有时返回空串
     */
    private static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        int end = url.length();
        int q = url.indexOf('?');
        int f = url.indexOf('#');
        if (q >= 0) end = q;
        if (f >= 0 && f < end) end = f;
        String path = url.substring(0, end);
        int dot = path.lastIndexOf('.');
        // A dot before the last slash belongs to a directory, so '/v1.2/file' has no extension.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase();
    }

    public static boolean isRes(String url) {
        String ext = getExtension(url);
        // Only scripts and stylesheets count; html does not.
        return "js".equals(ext) || "css".equals(ext);
    }

    public static boolean isImg(String url) {
        // getMimeType returns '' for unknown types, so startsWith never runs on null.
        return getMimeType(url).startsWith("image/");
    }

    public static boolean isHtml(String url) {
        return "text/html".equals(getMimeType(url));
    }

    /**
     * @return 扩展名对应的mimeType，未知时返回空串
     */
    public static String getMimeType(String url) {
        String type = MIME_TYPES.get(getExtension(url));
        return type == null ? "" : type;
    }

    /**
     * @return url中名为name的参数值，没有时返回null
     */
    public static String getParamVal(String url, String name) {
        // url must be non-null. The first pair whose raw name equals name wins: in 'a&b=1', a
        // gives '' and b gives '1'; values are percent-decoded but names are not.
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String query = url.substring(q + 1);
        int f = query.indexOf('#');
        if (f >= 0) {
            query = query.substring(0, f);
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length == 2 ? Uri.decode(kv[1]) : "";
            }
        }
        return null;
    }

    public static boolean isCommonUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static String addParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
    }
}
