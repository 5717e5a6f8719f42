/*
 * Fetches one resource synchronously without following redirects, hands the body and response
 * headers to a WebListenerEx, then reports the elapsed time to WVMonitor. Only 200 and 304 count
 * as success. Otherwise the data stays null and the shared lock's result is set to -1 before the
 * callback runs. The listener is cleared at the end, so a second run makes no callback.
 */
package android.taobao.windvane.connect;

import android.taobao.windvane.monitor.WVMonitor;
import android.taobao.windvane.thread.LockObject;
import android.taobao.windvane.util.TaoLog;

import java.util.Map;

public class ResDownloader implements Runnable {
    private String url;
    private String pageUrl;
    private WebListenerEx listener;
    private Map<String, String> httpHeaders;

    private LockObject lock;

    /**
     * Static, so callbacks from all downloader instances are serialized against each other.
     */
    private static Object slock = new Object();

    /**
     * Constructor with arguments. This is usually called when you are to load resource using httpconnect library.
     *
     * @param resUrl     resUrl.
     * @param header     header.
     * @param impl       impl.
     * @param lock       lock.
     * @param pageUrl    pageUrl.
     */
    public ResDownloader(String resUrl, Map<String, String> header, WebListenerEx impl, LockObject lock,
                         String pageUrl) {
        listener = impl;
        url = resUrl;
        this.pageUrl = pageUrl;
        httpHeaders = header;
        this.lock = lock;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        HttpRequest request = new HttpRequest(url);
        request.setHeaders(httpHeaders);
        request.setRedirect(false);
        HttpResponse result = new HttpConnector().syncConnect(request);

        Map<String, String> header = result.getHeaders();
        // Headers from the response are passed on with the requested URL added under "url", so the
        // listener can tell which resource arrived.
        header.put("url", url);
        byte[] data = null;
        int onError = -1;
        int httpCode = result.getHttpCode();
        if (httpCode == 200 || httpCode == 304) {
            header.put("response-code", String.valueOf(httpCode));
            data = result.getData();
        } else {
            onError = 1;
            if (lock != null) {
                // Set before the callback so the listener already sees the failure on the lock
                // object.
                lock.result = -1;
            }
        }

        synchronized (slock) {
            if (listener != null) {
                listener.callback(data, header, 1, lock);
            }
        }

        long end = System.currentTimeMillis();
        if (TaoLog.getLogStatus()) {
            TaoLog.d("ResDownloader", "cost time: " + (end - start));
        }
        // The reported time covers the request and the callback, since end is taken after the
        // listener returns.
        WVMonitor.reportResourceLoad(pageUrl, url, (end - start));
        listener = null;
    }
}
