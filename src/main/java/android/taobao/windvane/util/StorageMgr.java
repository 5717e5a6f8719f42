/*
 * Reports whether external storage is mounted; a read-only mount counts as not mounted.
 */
package android.taobao.windvane.util;

import android.os.Environment;

public class StorageMgr {

    /**
     * @return 外部存储是否已挂载
     */
    public static boolean checkSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
