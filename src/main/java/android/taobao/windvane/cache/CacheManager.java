/*
 * Decides which URLs are served from a local cache, reads cached bodies from memory or from one of
 * two disk stores, and fills those stores from network responses. init must run first, because
 * many methods return null or false, or do nothing, until it has created the file stores and the
 * rule parser. A typical flow is isCacheEnabled, then getFromCache, and on a miss
 * syncGetFromCache. That call returns a CacheWrapperStream at once and starts a ResDownloader on
 * the thread pool, which reports to callback. callback stores a 200 body in memory and on disk, or
 * pushes the expiry forward on a 304, and then wakes the waiting stream through the LockObject
 * they share. The rule parser gates MODE_ONLINE and is refreshed by updateConfig.
 */
package android.taobao.windvane.cache;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.taobao.windvane.cache.config.CacheRule;
import android.taobao.windvane.cache.config.CacheRuleParser;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.ConnectManager;
import android.taobao.windvane.connect.HttpConnectListener;
import android.taobao.windvane.connect.HttpResponse;
import android.taobao.windvane.connect.ResDownloader;
import android.taobao.windvane.connect.WebListenerEx;
import android.taobao.windvane.connect.api.ApiUrlManager;
import android.taobao.windvane.debug.DebugConstants;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.file.FileManager;
import android.taobao.windvane.monitor.WVStatUtil;
import android.taobao.windvane.thread.LockObject;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.CommonUtils;
import android.taobao.windvane.util.DigestUtils;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存管理类.统一管理HTML、JS、CSS、IMAGES缓存.
 *
 * Mode有以下几種模式: <br/>
 * 0：不做缓存 <br/>
 * 1：JS，CSS缓存 <br/>
 * 2：图片缓存 <br/>
 * 4：html cache <br/>
 * 10：动态配置远程cache <br/>
 */
public class CacheManager implements WebListenerEx {

    /**
     * Lazily created singleton, built inside the synchronized getInstance.
     */
    private static CacheManager cacheManager = null;
    /**
     * Set just before a rule download starts and cleared in its listener, so updateConfig does not
     * start a second download while one is running.
     */
    private boolean isDownRunning = false;

    private static final String TAG = "CacheManager";
    private static final String WEBCACHE_FOLDER = "wvcache";
    /**
     * Passed as the capacity argument to createFileCache for the html/js/css store;
     * DEFAULT_IMAGE_CACHE_CAPACITY plays the same role for the image store.
     */
    private static final int DEFAULT_CACHE_CAPACITY = 150;

    private static final String IMAGE_CACHE_FOLDER = "wvimage";
    private static final int DEFAULT_IMAGE_CACHE_CAPACITY = 200;

    /**
     * Name of the JSON index entry inside the packaged asset zip, which unPackRes reads before any
     * resource entry.
     */
    private static final String RESOURCE_INFO = "yyz.config";
    /**
     * A URL containing this marker is cached whatever the mode is; see isCacheEnabled.
     */
    public static final String LOCAL_CACHE_TAG = "_wvcrc=";

    //node cache 模式 html&js&css
    private FileCache fileCache;
    //image cache 模式 图片相关
    private FileCache imagePool;

    /**
     * Created by init. It answers whether a URL matches the remote cache rules, and it holds the
     * downloaded rule file.
     */
    private CacheRuleParser cacheRuleParser;

    /**
     * Values 1, 2 and 4 are flags that can be added together, e.g. 1+4=5 caches js/css and html.
     * 10 is a separate value, not a sum of flags.
     */
    public class Mode {
        public static final int MODE_NONE = 0; // 不做CP化

        public static final int MODE_JS_AND_CSS = 1;       // 仅 JS CSS

        /**
         * 仅 image
         */
        public static final int MODE_IMG = 2;

        /**
         * 仅 html
         */
        public static final int MODE_HTML = 4;
        /**
         * 动态Mode，需要根据云端规则文件指定规则才能确定是否允许CP化
         */
        public static final int MODE_ONLINE = 10;
    }

    /**
     * One of the Mode values or a sum of the flags. init sets it only on the call that creates the
     * stores; setMode can change it at any time.
     */
    private int mode;

    public static synchronized CacheManager getInstance() {
        if (cacheManager == null) {
            cacheManager = new CacheManager();
        }
        return cacheManager;
    }

    private CacheManager() {
    }

    /**
     * Uses the default storage path and the rule-driven MODE_ONLINE.
     */
    public void init(Context context) {
        init(context, null, Mode.MODE_ONLINE);
    }

    /**
     * 缓存目录： 路径{storagePath}/wvcache <br/>
     * 使用前，必须初始化
     *
     * @param context     android.content.Context
     * @param storagePath 本地设置的缓存路径，若空则取系统默认值
     * @param mode        缓存模式
     */
    public synchronized void init(Context context, String storagePath, int mode) {

        if (context == null) {
            throw new NullPointerException("CacheManager init error, context is null");
        }
        TaoLog.d(TAG, "start init.");
        long startTime = System.currentTimeMillis();

        // Only the first call that gets here creates the stores. Later calls, even with another
        // mode or path, leave the existing state alone and only log timing.
        if (fileCache == null) {
            // 缓存模式
            setMode(mode);
            cacheRuleParser = new CacheRuleParser();
            // Both stores use the same storage path with separate folders: wvcache for text
            // resources and wvimage for images.
            fileCache = FileCacheFactory.getInstance().createFileCache(storagePath, WEBCACHE_FOLDER, DEFAULT_CACHE_CAPACITY, true);
            imagePool = FileCacheFactory.getInstance().createFileCache(storagePath, IMAGE_CACHE_FOLDER, DEFAULT_IMAGE_CACHE_CAPACITY, true);
        }

        if (TaoLog.getLogStatus()) {
            long endTime = System.currentTimeMillis();
            TaoLog.d(TAG, "init finish.  cost time: " + (endTime - startTime));
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 判断这个url是否需要本地缓存，满足以下任意一个条件就会利用本地缓存：<br/>
     * 1. 带_wvcrc=标记 <br/>
     * 2. 当前缓存模式允许该类型的资源 <br/>
     *
     * @param url String
     * @return boolean
     */
    public boolean isCacheEnabled(String url) {
        // A data: URL carries its body inline, so there is nothing to cache.
        if (url == null || url.startsWith("data:")) {
            return false;
        }

        if (url.contains(LOCAL_CACHE_TAG)) {
            return true;
        }

        // Cases are the flag sums; e.g. mode 3 (1+2) accepts js/css or images. Any value without a
        // case, such as 0, falls through to false.
        switch (mode) {
            case Mode.MODE_JS_AND_CSS:
                return WVUrlUtil.isRes(url);
            case Mode.MODE_IMG:
                return WVUrlUtil.isImg(url);
            case Mode.MODE_HTML:
                return WVUrlUtil.isHtml(url);
            case Mode.MODE_JS_AND_CSS + Mode.MODE_IMG:
                return WVUrlUtil.isRes(url) || WVUrlUtil.isImg(url);
            case Mode.MODE_JS_AND_CSS + Mode.MODE_HTML:
                return WVUrlUtil.isRes(url) || WVUrlUtil.isHtml(url);
            case Mode.MODE_IMG + Mode.MODE_HTML:
                return WVUrlUtil.isImg(url) || WVUrlUtil.isHtml(url);
            case Mode.MODE_JS_AND_CSS + Mode.MODE_IMG + Mode.MODE_HTML:
                return (WVUrlUtil.isRes(url) || WVUrlUtil.isImg(url) || WVUrlUtil.isHtml(url));
            case Mode.MODE_ONLINE:
                // Online mode needs a parser, the server-side CACHE switch and a matching rule; if
                // any is missing, nothing is cached.
                if (cacheRuleParser != null) {
                    if (WVServerConfig.CACHE) {
                        CacheRule.RuleData ruleData = cacheRuleParser.isMatched(url);
                        return (ruleData != null);
                    }
                }
                return false;
        }
        return false;
    }

    /**
     * 1. 若对应文件在内存中，读取内存的数据 <br/>
     * 2. 若对应文件在本地，读取对应的文件信息，并新建一个文件流返回。 <br/>
     *
     * @param url String
     * @return WrapFileInfo, 读取失败或没有本地缓存返回null
     */
    public WrapFileInfo getFromCache(String url) {
        if (fileCache == null) {
            return null;
        }

        //get  from memory
        String fileName = DigestUtils.md5ToHex(url);
        // Memory and disk entries are keyed by the md5 hex of the full URL, so any difference in
        // the query string gives a separate entry.
        WrapFileInfo wrapFileInfo = WVMemoryCache.getInstance().get(fileName);
        if (wrapFileInfo != null) {
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "get cache from memory, url: " + url);
            }
            return wrapFileInfo;
        }

        // The text store is checked first and the image store only on a miss there; isImage and
        // cacheDir record which store holds the file.
        FileInfo fileInfo = fileCache.getFileInfo(fileName);
        String cacheDir = fileCache.getDirPath();
        boolean isImage = false;
        if (fileInfo == null) {
            fileInfo = imagePool.getFileInfo(fileName);
            cacheDir = imagePool.getDirPath();
            isImage = true;
        }

        //get  from disk
        if (fileInfo != null) {
            WrapFileInfo diskInfo = WrapFileInfo.wrap(fileInfo);
            String localSHA = fileInfo.sha256ToHex;
            // Images, and text entries stored without a hash, are streamed straight from disk.
            // Other text is read whole so its sha256 can be checked against the value writeToFile
            // stored.
            if (isImage || TextUtils.isEmpty(localSHA)) {
                File file;
                try {
                    file = new File(cacheDir + File.separator + fileName);
                    diskInfo.size = file.length();
                    // If the file is gone, the catch leaves inputStream unset and diskInfo is
                    // still returned with its metadata.
                    diskInfo.inputStream = new CacheFileInputStream(file);
                } catch (FileNotFoundException e) {
                    TaoLog.e(TAG, "getWrapFileInfo file not exist, file: " + fileName);
                }
            } else {
                byte[] cacheByte = fileCache.read(fileName);
                if (cacheByte != null) {
                    String sha = DigestUtils.sha256ToHex(cacheByte);
                    // A hash mismatch means the bytes differ from what was written. The entry is
                    // deleted and null is returned, so the caller treats it as a miss.
                    if (localSHA.equals(sha)) {
                        diskInfo.size = cacheByte.length;
                        diskInfo.inputStream = new ByteArrayInputStream(cacheByte);
                    } else {
                        fileCache.delete(fileName);
                        diskInfo = null;
                    }
                } else {
                    //如果读不出，说明文件不存在，删除log避免下次再去读
                    fileCache.delete(fileName);
                    diskInfo = null;
                }
            }
            return diskInfo;
        }
        return null;
    }

    /**
     * 删除对应url的缓存，包括内存缓存和本地缓存。
     * 如需删除全部缓存，使用{@link #clearCache(Context)} 清除全部。
     *
     * @param url String
     */
    public void removeCache(final String url) {
        if (fileCache == null || url == null) {
            return;
        }
        // Removal runs on the thread pool, so the entry may still be readable right after this
        // method returns.
        WVThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String fileName = DigestUtils.md5ToHex(url);
                WVMemoryCache.getInstance().remove(fileName);
                fileCache.delete(fileName);
            }
        });
    }

    /**
     * 直接异步下载，不需要在lock上阻塞
     * @param url String
     * @param wrapFileInfo 本地文件信息，用于加上条件请求的头，可为空
     * @param pageUrl String
     */
    public void downloadResource(String url, WrapFileInfo wrapFileInfo, String pageUrl) {
        // Refresh without waiting: no lock is passed, so callback only updates the stores and no
        // reader blocks on it.
        WVThreadPool.getInstance().execute(new ResDownloader(url, getRequestHeaders(wrapFileInfo), this, null, pageUrl));
    }

    /**
     * 取缓存，返回的流在读取时会等待异步下载完成。<br>
     *
     * @param url       String
     * @param fileInfo  从本地远程加载时的文件头
     * @param page      the web page being loaded
     * @param handler  Handler
     * @return WrapFileInfo
     */
    public WrapFileInfo syncGetFromCache(String url, WrapFileInfo fileInfo, String page, Handler handler) {
        // A fresh lock per request. The returned stream waits on it, and callback wakes it when
        // the download answers.
        LockObject lock = new LockObject();//probe lock

        String mimetype = WVUrlUtil.getMimeType(url);
        // When the URL gives no MIME type, a matching page rule marks it as text/html; otherwise
        // the type stays empty.
        if (TextUtils.isEmpty(mimetype) && cacheRuleParser != null) {
            CacheRule.RuleData ruleData = cacheRuleParser.isMatched(url);
            if (ruleData != null && ruleData.ispagerule == 1) {
                mimetype = "text/html";
            }
        }
        CacheWrapperStream swrapper = new CacheWrapperStream(url, lock, page, handler);
        WrapFileInfo info = new WrapFileInfo();
        info.mimeType = mimetype;
        // Fixed to utf-8 because the response headers are not known yet when this info is built.
        info.encoding = "utf-8";
        info.inputStream = swrapper;

        //async down
        WVThreadPool.getInstance().execute(new ResDownloader(url, getRequestHeaders(fileInfo), this, lock, page));
        return info;
    }

    /**
     * 为请求加上判断是否需要修改的头，有修改时间和etag
     *
     * @param fileInfo  FileInfo
     * @return Map<String, String>
     */
    private Map<String, String> getRequestHeaders(WrapFileInfo fileInfo) {
        // Returns null rather than an empty map when there is no stored entry, so the first
        // request carries no conditional headers.
        Map<String, String> headers = null;
        if (fileInfo != null) {
            headers = new HashMap<String, String>();
            if (!TextUtils.isEmpty(fileInfo.etag)) {
                headers.put("If-None-Match", fileInfo.etag);
            }
            // A stored lastModified of 0 or less is treated as unknown and left out.
            if (fileInfo.lastModified > 0) {
                headers.put("If-Modified-Since", CommonUtils.formatDate(fileInfo.lastModified));
            }
        }

        return headers;
    }

    /**
     * Routes by MIME type. Images go to imagePool without a hash. Everything else has its sha256
     * stored in fileInfo before the write so getFromCache can verify it; if the hash is null,
     * nothing is written and false is returned.
     */
    public boolean writeToFile(FileInfo fileInfo, byte[] content) {
        if(fileCache==null){
            return false;
        }
        ByteBuffer buffer = ByteBuffer.wrap(content);
        if (CommonUtils.isImage(fileInfo.mimeType)) {
            return imagePool.write(fileInfo, buffer);
        } else {
            String sha = DigestUtils.sha256ToHex(content);
            if (sha == null) {
                return false;
            } else {
                fileInfo.sha256ToHex = sha;
            }
            return fileCache.write(fileInfo, buffer);
        }
    }

    /**
     * Same MIME-type routing as writeToFile, so a 304 refresh reaches the store chosen by that
     * rule.
     */
    private void updateFileInfo(FileInfo fileInfo) {
        if(fileCache==null){
            return;
        }
        if (CommonUtils.isImage(fileInfo.mimeType)) {
            imagePool.updateFileInfo(fileInfo);
        } else {
            fileCache.updateFileInfo(fileInfo);
        }
    }

    /**
     * 网络返回结果。根据数据更新文件信息，缓存文件到内存。并处理等待的线程。lock
     *
     * @param content byte[], 回调数据
     * @param headers Map<String/String>, 回调调用的头
     * @param token int, 用户设置的标志
     * @param lock    LockObject 线程阻塞的对象
     */
    @Override
    public void callback(byte[] content, Map<String, String> headers, int token, LockObject lock) {
        // Only token 1 with headers is treated as a response. Every other call just releases the
        // waiting reader.
        if (headers != null && token == 1) {
            String url = headers.get("url");
            String responseCode = headers.get("response-code");
            String cacheControl = headers.get("cache-control");
            long maxAge = CommonUtils.parseMaxAge(cacheControl);
            // A missing or non-positive max-age falls back to the default; e.g. with no
            // cache-control, expireTime = now + 300000 ms.
            maxAge = (maxAge > 0) ? maxAge : 5 * 60 * 1000;//缺省为5分钟
            long expireTime = System.currentTimeMillis() + maxAge;

            String fileName = DigestUtils.md5ToHex(url);
            // On a 304 the stored copy is still current, so only its expiry is moved forward in
            // memory and on disk; the body is untouched.
            if ("304".equals(responseCode)) {
                //更新过期时间
                WrapFileInfo wfile = WVMemoryCache.getInstance().get(fileName);
                if (wfile != null) {
                    wfile.expireTime = expireTime;
                }

                FileInfo storedInfo = fileCache.getFileInfo(fileName);
                if (storedInfo == null) {
                    storedInfo = imagePool.getFileInfo(fileName);
                }
                if (storedInfo != null) {
                    storedInfo.expireTime = expireTime;
                    updateFileInfo(storedInfo);
                }
            } else if ("200".equals(responseCode) && content != null && content.length > 0) {
                String contentType = headers.get("content-type");
                String lastModified = headers.get("last-modified");
                String etag = headers.get("etag");

                String mimeType = CommonUtils.parseMimeType(contentType);
                String encoding = CommonUtils.parseCharset(contentType);
                // The content-type charset is used when present, otherwise utf-8.
                encoding = TextUtils.isEmpty(encoding) ? "utf-8" : encoding;
                long lastModify = CommonUtils.parseDate(lastModified);

                //add to memory
                WrapFileInfo fileInfo = new WrapFileInfo();
                fileInfo.fileName = fileName;
                fileInfo.mimeType = mimeType;
                fileInfo.etag = etag;
                fileInfo.encoding = encoding;
                fileInfo.lastModified = lastModify;
                fileInfo.expireTime = expireTime;
                fileInfo.size = content.length;
                fileInfo.inputStream = new ByteArrayInputStream(content);

                // With memory caching on, the entry is visible before the disk write, so the
                // waiting stream is woken early and can be served from memory.
                if (WVMemoryCache.getInstance().isEnabled()) {
                    WVMemoryCache.getInstance().put(fileName, fileInfo);
                    if (lock != null) {
                        lock.lnotify();
                    }
                }

                // The same content array backs the in-memory stream and is hashed and written to
                // disk.
                writeToFile(fileInfo, content);
				WVStatUtil.updateCounter(WVStatUtil.KEY_SIZE, fileInfo.size);

                DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_NETWORK_FLOW, fileInfo.size);
            }

            // Wakes the reader on every response path, including 304 and non-200 codes, so a
            // stream waiting on this lock is released once a response arrives.
            if (lock != null) {
                lock.lnotify();
            }
        } else {
            //无头的失败回调
            if (lock != null) {
                lock.lnotify();
            }
        }
    }

    /**
     * 解压文件
     *
     * @param context
     * @param assetFile
     */
    public void unPackRes(Context context, String assetFile) {
        // Copies prebuilt resources from an asset zip into the text store. The marker file
        // webres_exist5.0.0 in the cache directory stops later calls from doing it again.
        if (fileCache == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { //sdk版本在3.0以下不支持
            return;
        }

        if (assetFile == null) {
            return;
        }

        String cachePath = fileCache.getDirPath();
        File resexist = new File(cachePath, "webres_exist5.0.0");
        if (resexist.exists()) {
            return;
        }

        InputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            int readlen = 0;
            // ZipFile needs a real file, so the asset is first copied into the cache directory;
            // the inner finally deletes the copy.
            File tmpZip = new File(cachePath, assetFile);
            inputStream = context.getAssets().open(assetFile);
            if (TaoLog.getLogStatus()) {
                TaoLog.d(TAG, "unPackRes tmpZipFile:" + tmpZip.getAbsolutePath());
            }
            FileManager.copyFile(inputStream, tmpZip);
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            ZipFile zipFile = new ZipFile(tmpZip);
            // The index is JSON. Under its urlcache object, each key is a URL and each value gives
            // the zip entry name of its body and an optional encoding.
            inputStream = zipFile.getInputStream(zipFile.getEntry(RESOURCE_INFO));
            outputStream = new ByteArrayOutputStream();
            byte[] bytecache = new byte[2048];
            if (inputStream != null) {
                while ((readlen = inputStream.read(bytecache, 0, bytecache.length)) != -1) {
                    outputStream.write(bytecache, 0, readlen);
                }
                inputStream.close();
                inputStream = null;
            }
            String resinfo = new String(outputStream.toByteArray(), "utf-8");
            try {
                JSONObject objall = new JSONObject(resinfo);
                JSONObject objresource = objall.getJSONObject("urlcache");
                Iterator<String> iterator = objresource.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject file = (JSONObject) objresource.get(key);
                    FileInfo info = new FileInfo();
                    info.fileName = DigestUtils.md5ToHex(key);
                    // Unpacked entries get a 30-day expiry: 30*24*60*60*1000 = 2592000000 ms,
                    // computed as long because it exceeds the int range.
                    info.expireTime = System.currentTimeMillis() + 30 * 24 * 60 * 60 * 1000L;
                    info.encoding = file.optString("encoding");
                    FileInfo tmpInfo = fileCache.getFileInfo(info.fileName);
                    // An existing entry that expires no earlier than the new one is kept, so a
                    // newer stored copy is not overwritten.
                    if (tmpInfo != null && tmpInfo.expireTime >= info.expireTime) {
                        continue;
                    }
                    ZipEntry entry = zipFile.getEntry(file.getString("name"));
                    if (entry != null) {
                        // One buffer is reused for every entry, so it is cleared before each new
                        // entry is read.
                        outputStream.reset();
                        inputStream = zipFile.getInputStream(entry);
                        if (inputStream != null) {
                            while ((readlen = inputStream.read(bytecache, 0, bytecache.length)) != -1) {
                                outputStream.write(bytecache, 0, readlen);
                            }
                            inputStream.close();
                            inputStream = null;
                        }
                        writeToFile(info, outputStream.toByteArray());
                    } else if (TaoLog.getLogStatus()) {
                        TaoLog.d(TAG, "unPackRes file not exist:" + info.fileName);
                    }
                }
                // The marker is created only after the whole index is processed. A JSON or IO
                // error skips it, so unpacking is tried again on the next call.
                resexist.createNewFile();
            } catch (JSONException e) {
                TaoLog.e(TAG, "unPackRes file JSONException:" + e.getMessage());
            } finally {
                zipFile.close();
                tmpZip.delete();
            }
        } catch (IOException e) {
            TaoLog.e(TAG, "unPackRes file IOException:" + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新缓存配置文件规则
     *
     * @param isBoot 表示是否允许立即更新，区分是否应用启动是的调用
     */
    public void updateConfig(boolean isBoot) {
        if (cacheRuleParser == null) {
            return;
        }

        // Rules are fetched only in MODE_ONLINE, only when the parser reports an update is due,
        // and only if no download is already running.
        if (mode == Mode.MODE_ONLINE) {
            if (cacheRuleParser.isNeedUpdate(isBoot) && !isDownRunning) {

                if (TaoLog.getLogStatus()) {
                    TaoLog.d(TAG, "doUpdateConfig");
                }
                isDownRunning = true;
                String url = ApiUrlManager.getCacheConfigUrl();
                ConnectManager.getInstance().connect(url, new HttpConnectListener<HttpResponse>() {
                    @Override
                    public void onFinish(HttpResponse response, int resultCode) {
                        if (response != null && response.getData() != null) {
                            try {

                                String content = new String(response.getData(), "utf-8");

                                if (TaoLog.getLogStatus()) {
                                    TaoLog.d(TAG, "callback: Download cache rule. content=" + content);
                                }

                                // Hands the downloaded rule text to the parser, which later
                                // isMatched calls consult.
                                cacheRuleParser.saveConfigData(content);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } finally {
                                // Cleared both here and in the else branch, so any finished
                                // response, with or without data, allows the next update.
                                isDownRunning = false;
                            }
                        } else {
                            isDownRunning = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * 清除缓存，包括内存缓存、node缓存和image缓存
     */
    public void clearCache(Context context) {
        if (fileCache == null) {
            return;
        }
        try {
            // Memory is cleared at once on the caller's thread; the two disk stores are cleared
            // later on the thread pool.
            WVMemoryCache.getInstance().evictAll();
            WVThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // 清除node缓存
                    fileCache.clear();
                    // 清除image缓存
                    imagePool.clear();
                }
            });
        } catch (Exception e) {
            TaoLog.e(TAG, "WebView.clearCache :" + e.getMessage());
        }
    }

    public String getCacheDir(boolean isImg) {
        if (fileCache == null) {
            return null;
        }
        if (isImg) {
            return imagePool.getDirPath();
        } else {
            return fileCache.getDirPath();
        }
    }

    public File getTempDir(boolean isImg) {
        if (fileCache == null) {
            return null;
        }
        String tempPath;
        if (isImg) {
            tempPath = imagePool.getDirPath() + File.separator + "temp";
        } else {
            tempPath = fileCache.getDirPath() + File.separator + "temp";
        }
        // Creates the temp folder under the chosen store's directory if it does not exist yet.
        File tempDir = new File(tempPath);
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        return tempDir;
    }

    /**
     * 返回是否sd卡
     *
     * @return
     */
    public boolean isSDCard() {
        // Reports true before init.
        if (fileCache == null) {
            return true;
        }
        return fileCache.isSdcard();
    }

    /**
     * 返回缓存个数
     *
     * @return int
     */
    public int cacheSize() {
        // Sum of the entry counts of both stores; a store that does not exist adds nothing.
        int s = 0;
        if (fileCache != null) {
            s += fileCache.size();
        }
        if (imagePool != null) {
            s += imagePool.size();
        }
        return s;
    }

    /**
     * 返回本地的规则配置文件内容
     *
     * @return json string
     */
    public String getRuleConfig() {
        // Requires init to have run, since cacheRuleParser is created there.
        return cacheRuleParser.getRuleConfig();
    }

}
