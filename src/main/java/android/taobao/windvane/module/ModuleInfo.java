/*
 * Holds the module name, source url and ordered parameters produced by parsing a component
 * address; parameters accumulate through addParam.
 */
package android.taobao.windvane.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 组件地址（waplugin://模块名?参数）的解析结果
 */
public class ModuleInfo {

    private String mUrl;

    private String moduleName;

    /**
     * Keeps insertion order; a repeated key overwrites its value but keeps its first position.
     */
    private Map<String, String> params = new LinkedHashMap<String, String>();

    public String getmUrl() {
        return mUrl;
    }

    public void setmUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
