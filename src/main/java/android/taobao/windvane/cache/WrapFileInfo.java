/*
 * Cache file metadata plus a size and an open stream to the content.
 */
package android.taobao.windvane.cache;

import java.io.InputStream;

/**
 * 带数据流的缓存文件信息
 */
public class WrapFileInfo extends FileInfo {

    public long size;

    public InputStream inputStream;

    /**
     * Copies the seven metadata fields; size stays 0 and inputStream stays null for the caller to
     * fill.
     */
    public static WrapFileInfo wrap(FileInfo info) {
        WrapFileInfo wrap = new WrapFileInfo();
        wrap.fileName = info.fileName;
        wrap.mimeType = info.mimeType;
        wrap.encoding = info.encoding;
        wrap.etag = info.etag;
        wrap.sha256ToHex = info.sha256ToHex;
        wrap.lastModified = info.lastModified;
        wrap.expireTime = info.expireTime;
        return wrap;
    }

    /**
     * An unset expireTime of 0 counts as expired.
     */
    public boolean isExpired() {
        return expireTime < System.currentTimeMillis();
    }
}
