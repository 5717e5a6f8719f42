/*
 * Singleton that runs a request through HttpConnector on WVThreadPool and hands the response to
 * the listener.
 */
package android.taobao.windvane.connect;

import android.taobao.windvane.thread.WVThreadPool;

/**
 * 在线程池中异步请求
 */
public class ConnectManager {

    private static ConnectManager instance = new ConnectManager();

    public static ConnectManager getInstance() {
        return instance;
    }

    public void connect(final String url, final HttpConnectListener<HttpResponse> listener) {
        WVThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpConnector().syncConnect(url);
                if (listener != null) {
                    // Called on the pool thread, not the main thread, with token 0; a failed
                    // connection also arrives here, as a response whose isSuccess() is false.
                    listener.onFinish(response, 0);
                }
            }
        });
    }
}
