/*
 * Plain holder for one offline app package's details, filled through setters and read through
 * getters. UpdateListener.onUpdate receives two of these, the local package and the newer one from
 * the server, so the fields of both can be compared there.
 */
package android.taobao.windvane.app;

/**
 * 离线应用包的信息，对应app.conf
 */
public class WebAppInfo {

    private String name;

    private String host;

    private String version;

    private int seqId;

    private String osv;

    private String downloadUrl;

    private String time;

    /**
     * 页面是否通过https访问
     */
    private boolean sec = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getSeqId() {
        return seqId;
    }

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public String getOsv() {
        return osv;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * The flag starts false and this class has no setter for it.
     */
    public boolean isSec() {
        return sec;
    }
}
