/*
 * Callback that receives the URLInfo of an intercepted url together with an int flag.
 */
package android.taobao.windvane.filter;

import android.taobao.windvane.filter.rule.URLInfo;

public interface UrlFilterListener {

    /**
     * url被规则拦截时在主线程回调
     */
    public void onUrlIntercept(URLInfo info, int flag);
}
