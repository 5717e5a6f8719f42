/*
 * Wraps one WebView and turns each fireEvent call into a script that dispatches a DOM event in the
 * page it has loaded.
 */
package android.taobao.windvane.jsbridge;

import android.webkit.WebView;

/**
 * 与一个WebView绑定，向页面发送事件
 */
public class WVCallBackContext {

    private WebView webview;

    public WVCallBackContext(WebView webview) {
        this.webview = webview;
    }

    /**
     * 在页面中派发名为event的DOM事件，data放在事件的param中
     */
    public void fireEvent(String event, String data) {
        // data is spliced in as raw JavaScript, so it must be an expression such as JSON text; the
        // event does not bubble but can be cancelled.
        String script = "(function(){var ev=document.createEvent('HTMLEvents');"
                + "ev.initEvent('" + event + "',false,true);ev.param=" + data + ";"
                + "document.dispatchEvent(ev);})()";
        webview.evaluateJavascript(script, null);
    }
}
