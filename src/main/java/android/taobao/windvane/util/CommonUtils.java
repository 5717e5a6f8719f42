/*
 * Stateless helpers for version comparison and HTTP header values: dates in the GMT header format,
 * Cache-Control max-age, and the mime type and charset parts of Content-Type.
 */
package android.taobao.windvane.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

    /**
     * 逐段按数字比较版本号，如"1.10" > "1.9"
     *
     * @return 小于0：a较低；0：相同；大于0：a较高
     */
    public static int compareVer(String a, String b) {
        // Both arguments must be non-null. Missing segments count as 0, so '1.0' equals '1'; for
        // '1.10' against '1.9' the first segments tie at 1, then 10 > 9 returns 1.
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            long av = i < as.length ? parseLong(as[i]) : 0;
            long bv = i < bs.length ? parseLong(bs[i]) : 0;
            if (av != bv) {
                return av < bv ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Blank or non-numeric segments become 0, so '1.a' equals '1.0'.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each call builds a new formatter because SimpleDateFormat holds mutable parse state and must
     * not be shared between threads; Locale.US keeps day and month names in English.
     */
    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * HTTP头使用的日期格式
     */
    public static String formatDate(long time) {
        return httpDateFormat().format(new Date(time));
    }

    /**
     * @return 毫秒时间，为空或无法解析时返回0
     */
    public static long parseDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            return httpDateFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * @return Cache-Control中max-age的毫秒数，没有时返回0
     */
    public static long parseMaxAge(String cacheControl) {
        if (cacheControl == null) {
            return 0;
        }
        Matcher matcher = MAX_AGE.matcher(cacheControl);
        // The first max-age=N found wins and is read as seconds: 'public, max-age=60' gives 60000.
        return matcher.find() ? Long.parseLong(matcher.group(1)) * 1000 : 0;
    }

    public static String parseMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Text before the first ';', trimmed: 'text/html; charset=utf-8' gives 'text/html'.
        return contentType.split(";")[0].trim();
    }

    public static String parseCharset(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            // Limit 2 keeps any later '=' in the value; the name is matched ignoring case, and the
            // value is returned as written, quotes included.
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && "charset".equalsIgnoreCase(kv[0].trim())) {
                return kv[1].trim();
            }
        }
        return null;
    }

    public static boolean isImage(String mimeType) {
        // The prefix check is case-sensitive.
        return mimeType != null && mimeType.startsWith("image/");
    }
}
