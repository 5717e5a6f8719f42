/*
 * Plain FileInputStream over a cache file; construction opens the file and throws
 * FileNotFoundException if it cannot.
 */
package android.taobao.windvane.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 缓存文件的输入流
 */
public class CacheFileInputStream extends FileInputStream {

    public CacheFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
