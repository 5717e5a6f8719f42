/*
 * Holds a snapshot of the plugin statistics that WVStatUtil reads back from its SharedPreferences
 * store. It carries the four accumulated totals and the time accumulation began, in milliseconds
 * since the epoch, which decides when the snapshot is due for upload.
 */
package android.taobao.windvane.monitor;

public class WVStatData {
    /** 使用插件总次数 */
    private long totalCount;
    /** 使用插件生效的js文件大小 */
    private long totalSize;
    /** 通过插件缓存的文件大小 */
    private long totalCacheSize;
    /** 插件命中次数 */
    private long hitPluginTimes;
    /** 保存数据的时间 */
    private long time;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getTotalCacheSize() {
        return totalCacheSize;
    }

    public void setTotalCacheSize(long totalCacheSize) {
        this.totalCacheSize = totalCacheSize;
    }

    public long getHitPluginTimes() {
        return hitPluginTimes;
    }

    public void setHitPluginTimes(long hitPluginTimes) {
        this.hitPluginTimes = hitPluginTimes;
    }

    public long getTime() {
        return time;
    }

    /**
     * Set from the stored start time, which is 0 when nothing has been flushed since the last
     * clear.
     */
    public void setTime(long time) {
        this.time = time;
    }

}
