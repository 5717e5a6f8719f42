/*
 * Public-field metadata for one cached file, which FileCache indexes by fileName and saves as
 * JSON.
 */
package android.taobao.windvane.cache;

/**
 * 缓存文件的信息
 */
public class FileInfo {

    public String fileName;

    public String mimeType;

    public String encoding;

    public String etag;

    public String sha256ToHex;

    public long lastModified;

    public long expireTime;
}
