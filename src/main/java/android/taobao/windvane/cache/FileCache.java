/*
 * Stores files in one directory and keeps their metadata in an index, saved as JSON in
 * wvcache.index beside them. The index is a LinkedHashMap in write order: write stores the bytes,
 * moves the name to the newest end, deletes the oldest files once the count passes capacity, then
 * saves the index. The constructor creates the directory and reloads the index, so a reopened
 * cache keeps its entries and their age order. Index methods are synchronized; read goes straight
 * to disk.
 */
package android.taobao.windvane.cache;

import android.taobao.windvane.file.FileAccesser;
import android.taobao.windvane.file.FileManager;
import android.taobao.windvane.util.TaoLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个目录下的缓存文件，以及保存在该目录索引文件中的文件信息。
 * 条目数超过容量时最早写入的先被删除。
 */
public class FileCache {

    private static final String TAG = "FileCache";
    private static final String INDEX_FILE = "wvcache.index";

    private final File dir;
    private final int capacity;
    private final boolean sdcard;
    private final Map<String, FileInfo> index = new LinkedHashMap<String, FileInfo>();

    public FileCache(File dir, int capacity, boolean sdcard) {
        this.dir = dir;
        this.capacity = capacity;
        this.sdcard = sdcard;
        dir.mkdirs();
        loadIndex();
    }

    public String getDirPath() {
        return dir.getAbsolutePath();
    }

    public boolean isSdcard() {
        return sdcard;
    }

    public synchronized int size() {
        return index.size();
    }

    public synchronized FileInfo getFileInfo(String fileName) {
        return index.get(fileName);
    }

    /**
     * Does not consult the index, so it returns bytes for any file present in the directory, or
     * null if the file is missing or unreadable.
     */
    public byte[] read(String fileName) {
        return FileAccesser.read(new File(dir, fileName).getAbsolutePath());
    }

    public synchronized boolean write(FileInfo info, ByteBuffer buffer) {
        // Drains the buffer from its position to its limit, leaving it fully consumed.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (!FileManager.copyFile(new ByteArrayInputStream(data), new File(dir, info.fileName))) {
            return false;
        }
        // Removing first moves a rewritten name to the newest end; a plain put on an existing key
        // would keep its old place.
        index.remove(info.fileName);
        index.put(info.fileName, info);
        Iterator<String> oldest = index.keySet().iterator();
        // E.g. capacity 2 holding a, b: writing c gives a, b, c, so a is dropped and its file
        // deleted. At capacity 0 even the new entry goes, and write still returns true.
        while (index.size() > capacity && oldest.hasNext()) {
            String name = oldest.next();
            oldest.remove();
            new File(dir, name).delete();
        }
        saveIndex();
        return true;
    }

    public synchronized void updateFileInfo(FileInfo info) {
        // Only names already indexed are replaced, and the entry keeps its age position.
        if (index.containsKey(info.fileName)) {
            index.put(info.fileName, info);
            saveIndex();
        }
    }

    public synchronized void delete(String fileName) {
        index.remove(fileName);
        new File(dir, fileName).delete();
        saveIndex();
    }

    public synchronized void clear() {
        index.clear();
        // Deletes everything in the directory, the index file included, without rewriting it; the
        // next saveIndex recreates it.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                FileAccesser.deleteFile(file.getAbsolutePath());
            }
        }
    }

    private void loadIndex() {
        byte[] data = FileAccesser.read(new File(dir, INDEX_FILE).getAbsolutePath());
        if (data == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(data, "utf-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                FileInfo info = new FileInfo();
                info.fileName = obj.getString("fileName");
                // saveIndex omits null fields, since JSONObject.put drops a key given null, so the
                // null fallback restores them; missing times read as 0.
                info.mimeType = obj.optString("mimeType", null);
                info.encoding = obj.optString("encoding", null);
                info.etag = obj.optString("etag", null);
                info.sha256ToHex = obj.optString("sha256ToHex", null);
                info.lastModified = obj.optLong("lastModified");
                info.expireTime = obj.optLong("expireTime");
                index.put(info.fileName, info);
            }
        } catch (Exception e) {
            TaoLog.e(TAG, "loadIndex error: " + e.getMessage());
        }
    }

    private void saveIndex() {
        JSONArray array = new JSONArray();
        try {
            for (FileInfo info : index.values()) {
                JSONObject obj = new JSONObject();
                obj.put("fileName", info.fileName);
                obj.put("mimeType", info.mimeType);
                obj.put("encoding", info.encoding);
                obj.put("etag", info.etag);
                obj.put("sha256ToHex", info.sha256ToHex);
                obj.put("lastModified", info.lastModified);
                obj.put("expireTime", info.expireTime);
                array.put(obj);
            }
            FileManager.copyFile(new ByteArrayInputStream(array.toString().getBytes("utf-8")),
                    new File(dir, INDEX_FILE));
        } catch (Exception e) {
            TaoLog.e(TAG, "saveIndex error: " + e.getMessage());
        }
    }
}
