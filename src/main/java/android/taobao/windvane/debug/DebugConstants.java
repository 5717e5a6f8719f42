/*
 * Defines the Bundle keys and values that carry debug-panel messages in a broadcast. PANEL_TYPE
 * tells a receiver which panel a message belongs to, and each following group names the fields
 * that panel's messages carry. The two enums supply the status strings and WebView operation codes
 * placed in those fields.
 */
package android.taobao.windvane.debug;

/**
 * 
 * WVDebugUtilsTool数据传输常量
 * 
 * 
 */
public class DebugConstants {
  
     //key值
    public static final String PANEL_TYPE = "panel_type";
    
    /*面板类型 Start */
    //URL加载状态
    public static final String PANEL_STATUS_MSG = "panel_status_msg"; 
    //缓存信息
    public static final String PANEL_CACHE_MSG = "panel_cache_msg"; 
    //规则解析状态
    public static final String PANEL_RULE_MSG = "panel_rule_msg"; 
    //回收销毁WebView
    public static final String PANEL_OPERATE_MSG = "panel_operation_msg";
    //WebView创建
    public static final String WEBVIEW_OPERATE_MSG = "webview_switch_msg";
    /*面板类型 End*/
    
    /*URL加载状态 Start*/
    public static final String PAGE_STATUS = "page_status";
    /**
     * Holds an int, not a String: sendStatusMsg writes it with putInt.
     */
    public static final String PAGE_ERROE_MSG = "page_error_msg";
    public static final String PAGE_URL = "page_url";
    public static final String PAGE_COUNT = "page_open_count";
    /**
     * getValue returns the text given at construction, and callers pass it as the status argument
     * of sendStatusMsg, e.g. START.getValue() gives "START".
     */
    public static enum PageStatusEnum{
        START("START"),LOADING("LOADING"),FINISH("FINISH"),ERROE("ERROE");
        private PageStatusEnum(String value){
            this.value = value;
        }
        private String value;

        public String getValue() {
            return value;
        }

        /**
         * Enum constants exist once per class loader, so calling this changes the value every
         * later caller of getValue sees for that constant.
         */
        public void setValue(String value) {
            this.value = value;
        }
    }
    /*URL加载状态 End*/
    
    /*缓存信息 Start*/
    public static final String CACHE_IN_CONTROL = "files_in_control";
    /**
     * These keys double as counter names in the cacheCounter map of DebugToolsHelper and as the
     * Bundle keys sendCacheMsg writes.
     */
    public static final String CACHE_FROM_CACHE = "from_cache";
    public static final String CACHE_FROM_NETWORK = "from_network";
    public static final String CACHE_NETWORK_FLOW = "network_flow_cost";
    public static final String CACHE_SAVED_FLOW = "saved_flow";
    public static final String CACHE_TOTAL_CACHE_FILES = "total_cache_files";
    /*缓存信息 End*/
    
    /*规则解析状态 Start*/
    public static final String RULE_LOAD_URL = "load_url";
    public static final String RULE_RESULT_CODE = "result_code";
    public static final String RULE_PARSE_RESULT = "result_params";
    /*规则解析状态 End*/
    
    /*WebView操作 Start*/
    public static final String WEBVIEW_OPERATE = "webview_operate";
    /**
     * Its int value is what sendWebViewMsg puts under WEBVIEW_OPERATE: 1 for CREATE, 2 for
     * DESTROY.
     */
    public static enum WebViewSwitchEnum {
        CREATE(1),DESTROY(2);
        private WebViewSwitchEnum(int value) {
            this.value = value;
        }
        
        private int value;

        public int getValue() {
            return value;
        }

        /**
         * As with PageStatusEnum, this changes the shared constant for all callers.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }
    /*WebView操作 End*/
    
}
