package android.taobao.windvane.app.update;

import android.taobao.windvane.app.WebAppInfo;

public interface UpdateListener {

    /**
     * 有新版本时在主线程回调
     *
     * @param oldApp 本地的应用
     * @param newApp 服务端的新版本
     */
    public void onUpdate(WebAppInfo oldApp, WebAppInfo newApp);
}
