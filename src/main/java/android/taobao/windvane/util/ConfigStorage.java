/*
 * Thin wrapper that reads and writes string and long values in private SharedPreferences files
 * named by spName, each opened through GlobalConfig.context.
 */
package android.taobao.windvane.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.windvane.config.GlobalConfig;

/**
 * 规则配置的本地存储，每个spName对应一个SharedPreferences文件
 */
public class ConfigStorage {

    private static SharedPreferences getSp(String spName) {
        // GlobalConfig.context must be set before any call.
        return GlobalConfig.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static String getStringVal(String spName, String key) {
        return getSp(spName).getString(key, null);
    }

    public static void putStringVal(String spName, String key, String value) {
        // commit() writes synchronously and blocks the caller until the file is saved.
        getSp(spName).edit().putString(key, value).commit();
    }

    public static long getLongVal(String spName, String key) {
        // Absent keys read as 0 here and as null for strings.
        return getSp(spName).getLong(key, 0);
    }

    public static void putLongVal(String spName, String key, long value) {
        getSp(spName).edit().putLong(key, value).commit();
    }
}
