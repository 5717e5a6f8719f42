/*
 * Sends debug-panel data as broadcasts under one action, and only while the static DEBUG flag is
 * true; otherwise every method does nothing or returns false. Each send method builds a Bundle
 * with PANEL_TYPE set to one panel constant plus that panel's fields, then passes it to
 * sendBroadCast. Cache statistics build up in a static map through putCacheCounter and are read
 * and reset together by sendCacheMsg. Receivers get these messages by registering through
 * registerBroadCast, whose filter matches the same action.
 */
package android.taobao.windvane.debug;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.taobao.windvane.cache.CacheManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 
 * 说明:
 * <pre>
 *  容器App调试工具类
 * </pre>
 * 
 */
public class DebugToolsHelper {
    
    
    //默认为false 
    public static boolean DEBUG = false;
    //广播Action 标识
    public static final String WV_ACTION_WEBVIEW_MONITOR = "wv_action_webview_monitor";
    
    
    /**
     * 是否是DEBUG模式
     * 
     * @return
     */
    public boolean isDebuggable(){
        // An instance method that only reads the static flag, so every instance gives the same
        // answer.
        return DEBUG;
    }
    
    /**
     * 注册广播
     * 
     * @param cxt
     * @param receiver
     */
    public static void registerBroadCast(Context cxt,BroadcastReceiver receiver) {
        // With DEBUG off nothing is registered, so register and unregister must be called under
        // the same DEBUG value.
        if (DEBUG) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WV_ACTION_WEBVIEW_MONITOR);
            cxt.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 反注册广播
     * 
     * @param cxt
     * @param receiver
     */
    public static void unregisterBroadCast(Context cxt,BroadcastReceiver receiver) {
        if (DEBUG) {
            // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so a receiver skipped at registration must not reach this line.
            cxt.unregisterReceiver(receiver);
        }
    }
    
    /**
     * 发射广播 
     * 默认:intent.setAction(WV_ACTION_WEBVIEW_MONITOR); 
     * @param cxt
     * @param bundle
     */
    public static void sendBroadCast(Context cxt,Bundle bundle) {
        if (DEBUG) {
            // Uses the same action as the filter in registerBroadCast, so receivers registered
            // there match it; the Bundle entries become the intent's extras.
            Intent intent = new Intent(WV_ACTION_WEBVIEW_MONITOR);
            intent.putExtras(bundle);
            cxt.sendBroadcast(intent);
        }
    }
    
    /**
     * 判断服务是否开启
     * 
     * @return
     */
    public static boolean isServiceRunning(final Context ctx,final String className) {
        if (DEBUG) {
            boolean isRunning = false;
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most 30 running services, so a matching service outside the first 30
            // reported is treated as not running.
            List<ActivityManager.RunningServiceInfo> serviceList  = activityManager.getRunningServices(30);
            // An empty list returns false without scanning.
            if (!(serviceList.size()>0)) {
                return false;
            }
            for (int i=0; i<serviceList.size(); i++) {
                // Compares the full class name exactly, so a simple name such as "MyService" never
                // matches.
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        } else {
            return false;
        }
    }
    
    /**
     * 发送页面加载状态 数据
     * 
     * @param cxt 上下文
     * @param url 请求url地址
     * @param status PageStatusEnum 中的 value 值
     * @param errorData 错误信息
     * @param count 页面打开次数
     */
    public static void sendStatusMsg(final Context cxt,
            final String url,
            final String status,
            final String errorData,
            final int count){
        if(DEBUG){
            Bundle bundle = new Bundle();
            // The status argument is expected to be a PageStatusEnum value string, and count is
            // sent as an int under PAGE_COUNT.
            bundle.putString(DebugConstants.PANEL_TYPE, DebugConstants.PANEL_STATUS_MSG);
            bundle.putString(DebugConstants.PAGE_URL, url);
            bundle.putString(DebugConstants.PAGE_STATUS, status);
            bundle.putString(DebugConstants.PAGE_ERROE_MSG, errorData);
            bundle.putInt(DebugConstants.PAGE_COUNT, count);
            sendBroadCast(cxt, bundle);
        }
    }
    
    /**
     * 表示缓存数量
     */
    private static Map<String, AtomicLong> cacheCounter = new HashMap<String, AtomicLong>();
      
    /**
     * cache 统计
     * 
     * @param key
     * @param value
     */
    public static void putCacheCounter(final String key, long value){
        if(DEBUG){
            // The first call for a key stores a new counter holding value, and later calls add to
            // it: putting 3 then 5 under CACHE_FROM_CACHE leaves 8.
            AtomicLong counter = cacheCounter.get(key);
            if(counter != null){
                counter.addAndGet(value);
            }else{
                cacheCounter.put(key, new AtomicLong(value));
            }
        }
    }
    
    /**
     * 发送缓存数据，并将计数清零
     * 
     * @param cxt 上下文
     */
    public static void sendCacheMsg(final Context cxt){
        if(DEBUG){
            // put swaps in a fresh zero counter and returns the old one, so each key is read and
            // reset in one step; a key never counted returns null and is sent as 0. With
            // CACHE_FROM_CACHE at 8, the Bundle gets 8 and the counter restarts at 0.
            AtomicLong _filesInControl = cacheCounter.put(DebugConstants.CACHE_IN_CONTROL, new AtomicLong(0));
            AtomicLong _fromCache = cacheCounter.put(DebugConstants.CACHE_FROM_CACHE, new AtomicLong(0));
            AtomicLong _fromNetwork = cacheCounter.put(DebugConstants.CACHE_FROM_NETWORK, new AtomicLong(0));
            long filesInControl = _filesInControl == null ? 0 : _filesInControl.get();
            long fromCache = _fromCache == null ? 0 : _fromCache.get();
            long fromNetwork = _fromNetwork == null ? 0 : _fromNetwork.get();
            AtomicLong _networkFlow = cacheCounter.put(DebugConstants.CACHE_NETWORK_FLOW, new AtomicLong(0));
            AtomicLong _savedFlow  = cacheCounter.put(DebugConstants.CACHE_SAVED_FLOW, new AtomicLong(0));
            
            Bundle bundle = new Bundle();
            bundle.putString(DebugConstants.PANEL_TYPE, DebugConstants.PANEL_CACHE_MSG);
            bundle.putLong(DebugConstants.CACHE_IN_CONTROL, filesInControl);
            bundle.putLong(DebugConstants.CACHE_FROM_CACHE, fromCache );
            bundle.putLong(DebugConstants.CACHE_FROM_NETWORK, fromNetwork);
            bundle.putLong(DebugConstants.CACHE_NETWORK_FLOW, _networkFlow == null ? 0 : _networkFlow.get());
            bundle.putLong(DebugConstants.CACHE_SAVED_FLOW, _savedFlow == null ? 0 :_savedFlow.get());
            // The total file count is not a counter: it is read from CacheManager each time and
            // sent as a String, not a long.
            bundle.putString(DebugConstants.CACHE_TOTAL_CACHE_FILES, String.valueOf(CacheManager.getInstance().cacheSize()));
            sendBroadCast(cxt, bundle);
        }
    }
    
    /**
     * 发送网络规则解析数据
     * 
     * @param cxt 上下文
     * @param url 加载的url
     * @param code 规则解析值
     * @param params 规则解析内容
     */
    public static void sendRuleMsg(final Context cxt,
            final String url,
            final String code,
            final String params){
        if(DEBUG){
            Bundle bundle = new Bundle();
            bundle.putString(DebugConstants.PANEL_TYPE, DebugConstants.PANEL_RULE_MSG);
            bundle.putString(DebugConstants.RULE_LOAD_URL, url);
            bundle.putString(DebugConstants.RULE_RESULT_CODE, code);
            bundle.putString(DebugConstants.RULE_PARSE_RESULT, params);
            sendBroadCast(cxt, bundle);
        }
    }
    
    /**
     * 发送WebView操作数据
     * 
     * @param cxt 上下文
     * @param operate WebViewSwitchEnum 中的 value 值
     */
    public static void sendWebViewMsg(final Context cxt,int operate){
        if(DEBUG){
            Bundle bundle = new Bundle();
            bundle.putString(DebugConstants.PANEL_TYPE, DebugConstants.WEBVIEW_OPERATE_MSG);
            // operate is expected to be a WebViewSwitchEnum value, 1 for create or 2 for destroy.
            bundle.putInt(DebugConstants.WEBVIEW_OPERATE, operate);
            sendBroadCast(cxt, bundle);
        }
    }
    
}
