/*
 * Builds a page's content view: a FrameLayout holding a full-size HybridWebView and a centred
 * progress bar that starts hidden. The controller is handed to the web view's constructor as a
 * Handler.Callback, and handleMessage turns message codes into changes of the bar's visibility:
 * 400 shows it, 401 hides it, and 402 hides it and shows a short failure toast.
 */
package android.taobao.windvane.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.taobao.windvane.webview.HybridWebView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * 页面Activity的内容视图：一个HybridWebView和加载提示。
 * 页面开始加载时显示提示，完成时隐藏，失败时隐藏并提示用户。
 */
public class HybridViewController extends FrameLayout implements Handler.Callback {

    private HybridWebView webview;

    private ProgressBar loadingView;

    public HybridViewController(Context context) {
        super(context);
        webview = new HybridWebView(context, this);
        addView(webview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        loadingView = new ProgressBar(context);
        loadingView.setVisibility(View.GONE);
        // Added second, so the FrameLayout draws the bar over the web view.
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    public HybridWebView getWebview() {
        return webview;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 400:
                loadingView.setVisibility(View.VISIBLE);
                return true;
            case 401:
                loadingView.setVisibility(View.GONE);
                return true;
            case 402:
                loadingView.setVisibility(View.GONE);
                Toast.makeText(getContext(), "页面加载失败", Toast.LENGTH_SHORT).show();
                return true;
            // Unhandled codes return false so the Handler falls back to its own handleMessage.
            default:
                return false;
        }
    }
}
