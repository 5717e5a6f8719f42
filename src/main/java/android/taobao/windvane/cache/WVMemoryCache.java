/*
 * Shared in-memory cache that stores each entry's bytes next to its WrapFileInfo and evicts the
 * least recently used entries once their byte total passes 4 MiB. put drains the info's stream
 * into a byte array and gives the info a fresh stream over it. get gives the same info object a
 * new stream on every hit, so each caller can read from the start.
 */
package android.taobao.windvane.cache;

import android.taobao.windvane.file.FileAccesser;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 有容量上限的内存缓存。保存内容的字节，每次命中都给出一个从头读取的新数据流。
 */
public class WVMemoryCache {

    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private static WVMemoryCache instance = new WVMemoryCache();

    private static class Entry {
        WrapFileInfo info;
        byte[] data;
    }

    private LruCache<String, Entry> cache = new LruCache<String, Entry>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Entry entry) {
            // An entry over the cap counts as the cap, so it is kept (alone) rather than dropped at once:
            // CacheManager releases a waiting reader right after putting the download here.
            return Math.min(entry.data.length, MAX_BYTES);
        }
    };

    public static WVMemoryCache getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return cache.maxSize() > 0;
    }

    public synchronized WrapFileInfo get(String key) {
        Entry entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        // The info object is shared, so a later hit replaces the stream an earlier caller holds.
        entry.info.inputStream = new ByteArrayInputStream(entry.data);
        return entry.info;
    }

    /**
     * 读出info的数据流并保存其内容
     */
    public synchronized void put(String key, WrapFileInfo info) {
        Entry entry = new Entry();
        entry.info = info;
        try {
            entry.data = FileAccesser.read(info.inputStream);
        } catch (IOException e) {
            return;
        }
        info.inputStream = new ByteArrayInputStream(entry.data);
        cache.put(key, entry);
    }

    public synchronized void remove(String key) {
        cache.remove(key);
    }

    public synchronized void evictAll() {
        cache.evictAll();
    }
}
