/*
 * Stands in for a body that is still downloading; syncGetFromCache returns it. The first read
 * blocks on the shared LockObject until the download callback notifies it, then serves bytes from
 * CacheManager.getFromCache. If the lock is null or its result is non-zero, the stream reports end
 * of data, and for the page's own URL the handler also gets message 402. The cached stream
 * underneath is opened on the first successful read and released in close.
 */
package android.taobao.windvane.cache;

import android.os.Handler;
import android.taobao.windvane.monitor.UserTrackUtil;
import android.taobao.windvane.thread.LockObject;
import android.taobao.windvane.util.TaoLog;

import java.io.IOException;
import java.io.InputStream;

public class CacheWrapperStream extends InputStream {

    private static final String TAG = "CacheWrapperStream";

    //记录同步锁，外面保存，传过来
    private LockObject mLock;
    //请求的url和所在页面的url
    private String mUrl, mPageUrl;
    private Handler mHandler;
    //数据源
    private InputStream mInput;

    /**
     * Makes the wait on the lock happen only on the first read; later reads go straight to the
     * result check.
     */
    private boolean isStarted = false;

    /**
     * 此类不支持多线程访问。
     *
     * @param url String
     * @param lock LockObject
     * @param pageUrl String
     * @param handler Handler
     */
    public CacheWrapperStream(String url, LockObject lock, String pageUrl, Handler handler) {
        mUrl = url;
        mLock = lock;
        mPageUrl = pageUrl;
        mHandler = handler;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!isStarted) {
            isStarted = true;
            if (mLock != null) {
                if (TaoLog.getLogStatus()) {
                    TaoLog.i(TAG, mUrl+", wait for prepare data");
                }
                mLock.lwait();
            }
        }

        //数据准备好了（result为0表示成功）
        if (mLock != null && mLock.result == 0) {
            return readCache(mUrl, buffer, byteOffset, byteCount);
        } else {
            if (mUrl.equals(mPageUrl) && mHandler != null) {
                // 402: 页面加载失败
                mHandler.sendEmptyMessage(402);
            }
        }
        return -1;
    }

    private int readCache(String url, byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int sizeRead = 0;
        // The cached stream is looked up once and reused for later reads. On a miss mInput stays
        // null, so each later read looks it up again and returns -1 until an entry exists.
        if (mInput == null) {
            WrapFileInfo fileInfo = CacheManager.getInstance().getFromCache(url);
            if (fileInfo == null) {
                if (TaoLog.getLogStatus()) {
                    TaoLog.w(TAG, "readFile null fileinfo");
                }
                return -1;
            } else {
                mInput = fileInfo.inputStream;
            }
        }
        sizeRead = mInput.read(buffer, byteOffset, byteCount);
        if (TaoLog.getLogStatus()) {
            TaoLog.d(TAG, "readFile read: " + sizeRead);
        }
        return sizeRead;
    }

    @Override
    public int read() throws IOException {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+" read() ");
        }
        return 0;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", skip byteCount:"+byteCount);
        }
        // InputStream.skip reads into a scratch buffer through read(byte[], int, int), so skipping
        // also goes through the wait and cache lookup above.
        return super.skip(byteCount);
    }

    @Override
    public synchronized void reset() throws IOException {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", reset ");
        }
        super.reset();
    }

    @Override
    public boolean markSupported() {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", markSupported ");
        }
        // The inherited default returns false, and the inherited reset throws IOException, so
        // mark/reset cannot be used on this stream.
        return super.markSupported();
    }

    @Override
    public void mark(int readlimit) {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", mark ");
        }
        super.mark(readlimit);
    }

    @Override
    public int available() throws IOException {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", available ");
        }
        // The inherited default returns 0, so callers cannot learn the size before reading.
        return super.available();
    }

    @Override
    public void close() throws IOException {
        if (TaoLog.getLogStatus()) {
            TaoLog.i(TAG, mUrl+", close ");
        }
        if (mInput != null) {
            try {
                mInput.close();
            } catch (IOException e) {
                TaoLog.e(TAG, "inputStream close exception, "+e.getMessage());
                UserTrackUtil.commitEvent("Page_WindVane", 21042, "WrapperInputStream close exception", mUrl, "", "");
            } finally {
                mInput = null;
            }
        }
        // With the handler dropped, a failed read after close no longer sends the 402 message.
        mHandler = null;
        super.close();
    }
}
