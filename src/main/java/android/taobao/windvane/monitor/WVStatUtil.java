/*
 * Collects plugin usage statistics in three stages. updateCounter adds to in-memory AtomicLong
 * counters, and flushData moves the four known counters into the WVStat SharedPreferences file as
 * running totals. uploadData, on a pool thread, sends the stored totals to the sendStat API once
 * the recording period has passed, and clears the file when the request succeeds. flushData,
 * uploadData, getData and updateCounter return early when WVServerConfig.STATISTICS is off. The
 * upload URL is built only when an IApiAdapter class has been registered through setUploadAdapter.
 */
package android.taobao.windvane.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.HttpConnector;
import android.taobao.windvane.connect.HttpRequest;
import android.taobao.windvane.connect.api.ApiRequest;
import android.taobao.windvane.connect.api.IApiAdapter;
import android.taobao.windvane.connect.api.WVApiWrapper;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.TaoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class WVStatUtil {
    // sharepreference
    public static final String KEY_COUNT = "WVCount";
    public static final String KEY_SIZE = "WVSize";
    public static final String KEY_CACHE_SIZE = "WVCacheSize";
    public static final String KEY_PLUGIN_TIMES = "WVPluginTimes";
    private static final String KEY_TIME = "WVTime";
    private static final String NAME_STAT = "WVStat";

    // 临时统计数据
    private static Map<String, AtomicLong> counter = new HashMap<String, AtomicLong>();

    /** 上报间隔，12小时 */
    private static final long UPLOAD_INTERVAL = 12 * 60 * 60 * 1000;

    /**
     * Fully qualified name of the registered adapter class, resolved by reflection each time a
     * stat URL is built; null until setUploadAdapter is given a class.
     */
    private static String apiAdapter = null;

    /**
     * 统计需要上传的数据
     */
    public static synchronized void flushData() {
        if (!WVServerConfig.STATISTICS) {
            return;
        }

        // put swaps in a fresh zero and returns the old counter, so values added after this line
        // start a new batch. A key never counted returns null and is summed as 0. This method and
        // updateCounter both hold the class lock, so no increment lands between the swap and the
        // sum.
        AtomicLong count = counter.put(KEY_COUNT, new AtomicLong(0));
        AtomicLong size = counter.put(KEY_SIZE, new AtomicLong(0));
        AtomicLong cacheSize = counter.put(KEY_CACHE_SIZE, new AtomicLong(0));
        AtomicLong hitTimes = counter.put(KEY_PLUGIN_TIMES, new AtomicLong(0));

        SharedPreferences sp = GlobalConfig.context.getSharedPreferences(NAME_STAT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            // 记录开始时间，每隔设定时间上报数据并刷新
            long firstTime = sp.getLong(KEY_TIME, 0);
            // The start time is written only on the first flush after a clear, so the upload
            // period runs from the first flushed data.
            if (firstTime <= 0) {
                editor.putLong(KEY_TIME, System.currentTimeMillis());
            }

            // For example, 30 stored plus 5 counted since the last flush stores 35.
            editor.putLong(KEY_COUNT, sp.getLong(KEY_COUNT, 0) + (count == null ? 0 : count.get()));
            editor.putLong(KEY_SIZE, sp.getLong(KEY_SIZE, 0) + (size == null ? 0 : size.get()));
            editor.putLong(KEY_CACHE_SIZE, sp.getLong(KEY_CACHE_SIZE, 0) + (cacheSize == null ? 0 : cacheSize.get()));
            editor.putLong(KEY_PLUGIN_TIMES,
                    sp.getLong(KEY_PLUGIN_TIMES, 0) + (hitTimes == null ? 0 : hitTimes.get()));
        } catch (ClassCastException e) {
        }

        // apply writes asynchronously on API 9 and above; commit is used on older systems, where
        // apply is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }        
    }

    /**
     * 上传统计到数据到后台，由系统自己判断是否需要上传
     */
    public static void uploadData() {
        if (!WVServerConfig.STATISTICS) {
            return;
        }

        WVThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WVStatData statData = getData();
                // Uploads only when the recording period has passed, and clears the store only
                // after a successful response, so a failed upload keeps the totals for the next
                // attempt.
                if (statData != null && needUpload(statData.getTime())) {
                    HttpRequest request = new HttpRequest(getStatUrl(statData));
                    HttpConnector connector = new HttpConnector();
                    if (connector.syncConnect(request).isSuccess()) {
                        clearData();
                    }
                }
            }
        });
    }

    /**
     * 获取需要上传的数据
     * 
     * @return
     */
    public static WVStatData getData() {
        if (!WVServerConfig.STATISTICS) {
            return null;
        }

        SharedPreferences sp = GlobalConfig.context.getSharedPreferences(NAME_STAT, Context.MODE_PRIVATE);
        WVStatData data = new WVStatData();
        try {
            data.setTotalCount(sp.getLong(KEY_COUNT, 0));
            data.setTotalSize(sp.getLong(KEY_SIZE, 0));
            data.setTotalCacheSize(sp.getLong(KEY_CACHE_SIZE, 0));
            data.setHitPluginTimes(sp.getLong(KEY_PLUGIN_TIMES, 0));

            // 开始记录数据的时间
            data.setTime(sp.getLong(KEY_TIME, 0));
        } catch (ClassCastException e) {
        }

        return data;
    }

    /**
     * 判断提交数据的时间间隔
     * 
     * @param time
     *            开始记录数据的时间
     * @return
     */
    private static boolean needUpload(long time) {
        // A time of 0 gives an interval equal to the current epoch time and so uploads. A negative
        // interval, from a clock set back, also uploads. The normal period is 43200000 ms (12
        // hours), cut to 300000 ms when DebugToolsHelper.DEBUG is set.
        long interval = System.currentTimeMillis() - time;
        
        long uploadInterval = UPLOAD_INTERVAL;
        if (DebugToolsHelper.DEBUG) {
            uploadInterval = 1000*60*5;
        }
        
        return interval > uploadInterval || interval < 0;
    }

    /**
     * 清除本地保存的全部统计数据
     */
    private static void clearData() {
        SharedPreferences sp = GlobalConfig.context.getSharedPreferences(NAME_STAT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.clear();
        // commit writes synchronously, which fits here because clearData is called from the upload
        // worker thread.
        editor.commit();
    }

    /**
     * 增加插件被使用的数据
     * 
     * @param key
     *            类型
     * @param count
     *            增加数量
     */
    public static synchronized void updateCounter(String key, long count) {
        if (!WVServerConfig.STATISTICS) {
            return;
        }

        // Any key is accepted, but only the four KEY_ constants are picked up by flushData.
        AtomicLong value = counter.get(key);
        if (value != null) {
            value.addAndGet(count);
        } else {
            counter.put(key, new AtomicLong(count));
        }
    }

    /**
     * 根据传入统计数据创建对应的统计url
     * 
     * @param statData
     * @return
     */
    private static String getStatUrl(WVStatData statData) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.addParam("api", "mtop.taobao.windvane.sendStat");
        apiRequest.addParam("v", "1.0");

        apiRequest.addDataParam("wvVersion", "5.0.0");
        apiRequest.addDataParam("processCount", String.valueOf(statData.getTotalCount()));
        apiRequest.addDataParam("processSize", String.valueOf(statData.getTotalSize()));
        apiRequest.addDataParam("savingSize", String.valueOf(statData.getTotalCacheSize()));
        apiRequest.addDataParam("h5pluginCount", String.valueOf(statData.getHitPluginTimes()));

        String mtopUrl = null;
        if (apiAdapter != null) {
            try {
                // The adapter is looked up by name and used only if it implements IApiAdapter; any
                // exception is logged and leaves the URL null.
                Class clazz = Class.forName(apiAdapter);
                if (clazz != null && IApiAdapter.class.isAssignableFrom(clazz)) {
                    mtopUrl = WVApiWrapper.formatUrl(apiRequest, clazz);
                }
            } catch (Exception e) {
                TaoLog.e("WVStatUtil", "create stat url error: " + apiAdapter + ". " + e.getMessage());
            }
        }
        
        if (TaoLog.getLogStatus()) {
            TaoLog.d("WVStatUtil", "stat url: " + mtopUrl);
        }

        return mtopUrl;
    }

    public static void setUploadAdapter(Class<? extends IApiAdapter> cls){
        if (cls != null) {
            // A null class is ignored, keeping any adapter set earlier; only the class name is
            // kept.
            apiAdapter = cls.getName();
        }
    }
}
