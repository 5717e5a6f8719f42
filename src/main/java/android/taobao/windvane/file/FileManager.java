/*
 * Static file helpers: create a folder under the app's files directory, copy a stream into a file,
 * and unpack a zip archive into a directory, with copyFile doing the writing for unzip.
 */
package android.taobao.windvane.file;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileManager {

    /**
     * 在应用自己的存储目录下创建文件夹
     */
    public static File createFolder(Context context, String name) {
        File folder = new File(context.getFilesDir(), name);
        folder.mkdirs();
        return folder;
    }

    public static boolean copyFile(InputStream in, File file) {
        // A null stream returns false and creates nothing.
        if (in == null) {
            return false;
        }
        OutputStream out = null;
        try {
            // Parent folders are created first, and an existing file is overwritten from the
            // start. The input stream is left open for the caller to close.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将zip解压到dir目录
     */
    public static boolean unzip(String zip, String dir) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                // Directory entries only create folders. File entries are copied and their entry
                // stream is closed here, since copyFile leaves it open.
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                InputStream in = zipFile.getInputStream(entry);
                boolean copied = copyFile(in, target);
                in.close();
                // The first failed copy stops extraction with false, leaving earlier entries on
                // disk.
                if (!copied) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
