/*
 * Shared factory that picks a base directory and returns a FileCache for a folder under it.
 */
package android.taobao.windvane.cache;

import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.util.StorageMgr;
import android.text.TextUtils;

import java.io.File;

public class FileCacheFactory {

    private static FileCacheFactory instance = new FileCacheFactory();

    public static FileCacheFactory getInstance() {
        return instance;
    }

    /**
     * @param storagePath 缓存根目录，为空时使用系统默认目录（允许且已挂载时为外部缓存目录，否则为应用缓存目录）
     * @param folder      缓存文件夹名
     * @param capacity    最大条目数
     * @param sdcard      是否允许使用外部存储
     */
    public FileCache createFileCache(String storagePath, String folder, int capacity, boolean sdcard) {
        File base;
        boolean onSdcard = false;
        // An explicit storagePath wins and is never flagged as sdcard. Otherwise the external
        // cache dir is used when allowed, StorageMgr.checkSDCard() is true and that dir exists;
        // failing that, the app cache dir is used. Both fallbacks need GlobalConfig.context set
        // first, or they throw NullPointerException.
        if (!TextUtils.isEmpty(storagePath)) {
            base = new File(storagePath);
        } else if (sdcard && StorageMgr.checkSDCard() && GlobalConfig.context.getExternalCacheDir() != null) {
            base = GlobalConfig.context.getExternalCacheDir();
            onSdcard = true;
        } else {
            base = GlobalConfig.context.getCacheDir();
        }
        return new FileCache(new File(base, folder), capacity, onSdcard);
    }
}
