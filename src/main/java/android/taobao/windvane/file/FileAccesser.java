/*
 * Static helpers that read a whole file or stream into memory and delete a file or a directory
 * tree.
 */
package android.taobao.windvane.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileAccesser {

    /**
     * @return 文件内容，不存在或读取失败时返回null
     */
    public static byte[] read(String path) {
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            // The buffer is sized from the file length, so the whole file is held in memory at
            // once.
            byte[] data = new byte[(int) file.length()];
            file.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (file != null) file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读出数据流的全部内容
     */
    public static byte[] read(InputStream in) throws IOException {
        // Reads to the end of the stream in 4096-byte chunks without closing it; an empty stream
        // gives an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * 删除文件或整个文件夹
     */
    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        // Children go first because File.delete fails on a non-empty directory. listFiles returns
        // null for a plain file, which ends the recursion, and only the top-level delete decides
        // the result.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }
}
