package android.taobao.windvane.filter;

/**
 * 抽象url过滤类
 * 
 */
public abstract class UrlFilter {
    /**
     * 用于标示UrlFilter 是否可用
     */
    protected boolean available = true;

    /**
     * 设置Url过滤可用
     * 
     * @param available
     */
    public void setAvailable(boolean available) {
        // TBUrlFilter.doFilter returns false while this is false. The default is true.
        this.available = available;
    }

    /**
     * 过滤url
     * 
     * @param url
     */
    public abstract boolean doFilter(String url);
}
