/*
 * Robolectric tests of CacheManager as seen through the web view client. Each test picks a cache
 * mode with start, serves files from the test CDN and asks the client for resources through
 * shouldInterceptRequest. Assertions read the CDN request log, written as 'GET /path status', to
 * tell cached answers from fetched or revalidated ones, and they collect the page status codes
 * HybridWebView posts.
 */
package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.read;
import static android.taobao.windvane.TestSupport.serve;
import static android.taobao.windvane.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.taobao.windvane.cache.CacheManager;
import android.taobao.windvane.cache.WVMemoryCache;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.util.DigestUtils;
import android.taobao.windvane.webview.HybridWebView;
import android.webkit.WebViewClient;

import example.HostRunner;

import cdn.StaticFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The web resource cache, as the web view asks its client for each resource. */
@RunWith(HostRunner.class)
public class CacheTest {

    private Application app;
    private StaticFileServer cdn;
    private final List<Integer> messages = new ArrayList<Integer>();
    private HybridWebView view;
    private WebViewClient client;

    /** HybridPlugin.init takes its mode on a process's first init; later the host sets it. */
    private void start(int mode) throws Exception {
        app = TestSupport.init();
        CacheManager.getInstance().setMode(mode);
        cdn = TestSupport.cdn();
        // The callback records each message's what, such as 400 and 402; the client is the
        // HybridWebViewClient that the constructor installed.
        view = new HybridWebView(app, msg -> messages.add(msg.what));
        client = shadowOf(view).getWebViewClient();
    }

    private String body(String url) throws Exception {
        // Only for requests expected to be intercepted, since a null response throws here.
        return read(client.shouldInterceptRequest(view, url).getData());
    }

    private String lastRequest() {
        return cdn.requests.get(cdn.requests.size() - 1);
    }

    /** Serves cacheRule.json with these fields and lets the library fetch it. */
    private void fetchCacheRule(JSONObject rule) throws Exception {
        serve(TestSupport.CDN_FOLDER + "/cacheRule.json", rule.toString());
        // preloadResource triggers the rule fetch, and waitFor blocks until CacheManager holds the
        // parsed rule.
        HybridPlugin.preloadResource(app, "preload.zip");
        waitFor(() -> CacheManager.getInstance().getRuleConfig() != null);
    }

    @After
    public void tearDown() {
        // Tests that shorten max-age leave the server at 600 seconds afterwards.
        cdn.setMaxAge(600);
    }

    /**
     * JS_AND_CSS mode with a two-second max-age: the first read fetches with status 200, and the
     * second is answered from cache with no new request.
     */
    @Test
    public void scriptIsStoredServedFromCacheAndRevalidatedAfterExpiry() throws Exception {
        start(CacheManager.Mode.MODE_JS_AND_CSS);
        cdn.setMaxAge(2);
        String url = serve("res/a.js", "var v = 1;");

        assertEquals("var v = 1;", body(url));
        assertEquals("GET /res/a.js 200", lastRequest());
        int requests = cdn.requests.size();
        assertEquals("var v = 1;", body(url));
        assertEquals(requests, cdn.requests.size());

        // Past expiry the entry is revalidated: the server answers 304, the cached body is reused
        // and its expireTime moves forward.
        Thread.sleep(2100);
        long before = System.currentTimeMillis();
        assertEquals("var v = 1;", body(url));
        assertEquals("GET /res/a.js 304", lastRequest());
        assertTrue(CacheManager.getInstance().getFromCache(url).expireTime > before);

        Thread.sleep(2100);
        // After a second expiry, the changed content replaces the cached copy.
        serve("res/a.js", "var v = 2;");
        assertEquals("var v = 2;", body(url));

        // Larger than the memory cache's 4 MB, yet whole on its first request.
        String big = new String(new char[5 * 1024 * 1024]).replace('\0', 'x');
        assertEquals(big.length(), body(serve("res/big.js", big)).length());
    }

    @Test
    public void modeTagAndFailedDownloads() throws Exception {
        start(CacheManager.Mode.MODE_JS_AND_CSS);
        // This mode does not intercept images, but the _wvcrc query tag gets the same kind of file
        // intercepted.
        assertNull(client.shouldInterceptRequest(view, serve("res/b.png", "b")));
        assertEquals("c", body(serve("res/c.png", "c") + "?_wvcrc=1"));
        // A failed script download yields an empty body rather than null and posts no page status.
        assertEquals("", body(cdn.getUrl() + "/res/missing.js"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        // the page itself: no extension, covered by a page rule
        String page = cdn.getUrl() + "/page/missing";
        CacheManager.getInstance().setMode(CacheManager.Mode.MODE_ONLINE);
        fetchCacheRule(new JSONObject().put("urlcache", new JSONObject()
                .put(cdn.getUrl() + "/page/", new JSONObject().put("cp", 1).put("ispagerule", 1))));
        // With a page rule matching the prefix, the page start posts 400 and the failed page body
        // posts 402.
        client.onPageStarted(view, page, null);
        assertEquals("", body(page));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(400, 402), messages);
    }

    /**
     * MODE_HTML: the first visit returns null, so the page loads from the network while the cache
     * fills in the background. Later visits get the cached copy at once and start a background
     * revalidation, which picks up changed content for the next visit.
     */
    @Test
    public void cachedPageIsServedAndRefreshedInTheBackground() throws Exception {
        start(CacheManager.Mode.MODE_HTML);
        String url = serve("web/index.html", "<p>one</p>");

        assertNull(client.shouldInterceptRequest(view, url));
        waitFor(() -> CacheManager.getInstance().getFromCache(url) != null);
        assertEquals("<p>one</p>", body(url));
        waitFor(() -> cdn.requests.contains("GET /web/index.html 304"));

        serve("web/index.html", "<p>two</p>");
        assertEquals("<p>one</p>", body(url));
        waitFor(() -> "<p>two</p>".equals(read(CacheManager.getInstance().getFromCache(url).inputStream)));
    }

    /**
     * Online mode caches only what cacheRule.json lists, and its flags set WVServerConfig's CACHE,
     * LOG and STATISTICS.
     */
    @Test
    public void onlineModeCachesWhatTheRulesMatchAndServesPreloadedFiles() throws Exception {
        start(CacheManager.Mode.MODE_ONLINE);
        String regex = Pattern.quote(cdn.getUrl() + "/rx/") + "\\w+\\.js";
        fetchCacheRule(new JSONObject().put("lock", 0).put("log", 1).put("statistics", 1)
                .put("urlcache", new JSONObject()
                        .put("http://m.example.com/static/", new JSONObject().put("cp", 1))
                        .put(regex, new JSONObject().put("cp", 0))));
        assertTrue(WVServerConfig.CACHE);
        assertTrue(WVServerConfig.LOG);
        assertTrue(WVServerConfig.STATISTICS);

        int requests = cdn.requests.size();
        // Served from the preloaded package without touching the CDN.
        assertTrue(body("http://m.example.com/static/lib.js").contains("demoLib"));
        assertEquals(requests, cdn.requests.size());

        // The regex key must match the whole url, so the same file with '?v=2' is not intercepted,
        // and neither is a url that matches no rule.
        assertEquals("var rx;", body(serve("rx/a.js", "var rx;")));
        assertNull(client.shouldInterceptRequest(view, cdn.getUrl() + "/rx/a.js?v=2"));
        assertNull(client.shouldInterceptRequest(view, serve("other/a.js", "other")));
    }

    @Test
    public void alteredFileIsDroppedAndClearCacheEmptiesEverything() throws Exception {
        start(CacheManager.Mode.MODE_JS_AND_CSS);
        String url = serve("res/d.js", "var d;");
        String kept = serve("res/e.js", "var e;");
        body(url);
        body(kept);
        // Without the memory copy, getFromCache has to find the disk file, which is named by the
        // MD5 of the url; the test polls until it does.
        WVMemoryCache.getInstance().remove(DigestUtils.md5ToHex(url));
        waitFor(() -> CacheManager.getInstance().getFromCache(url) != null);

        File file = new File(CacheManager.getInstance().getCacheDir(false), DigestUtils.md5ToHex(url));
        // An altered disk file is rejected on read and deleted.
        Files.write(file.toPath(), "altered".getBytes("utf-8"));
        assertNull(CacheManager.getInstance().getFromCache(url));
        assertFalse(file.exists());

        // clearCache runs asynchronously, so the test waits for cacheSize to reach 0 before
        // checking that the other entry is gone.
        HybridPlugin.clearCache(app);
        waitFor(() -> CacheManager.getInstance().cacheSize() == 0);
        assertNull(CacheManager.getInstance().getFromCache(kept));
    }
}
