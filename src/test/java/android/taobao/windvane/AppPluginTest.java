/*
 * Robolectric tests of AppPlugin's app-package lifecycle. Each test reinitialises the library
 * through TestSupport.init and installs packages that zip builds from pairs of name and content.
 * It then checks three places that must agree: the files under filesDir/WVApp/<host>,
 * ContainerManager's in-memory app list and the list AppStorage persists. Loading is followed
 * through the started AppHybridActivity and the data its web view shows.
 */
package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.appConf;
import static android.taobao.windvane.TestSupport.webviewOf;
import static android.taobao.windvane.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.taobao.windvane.activity.AppHybridActivity;
import android.taobao.windvane.app.AppStorage;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.webview.AppWebViewClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import example.HostRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostRunner.class)
public class AppPluginTest {

    private static final String HOST = "shop.example.com";
    private static final String INDEX = "<html><body>shop 1.0</body></html>";

    private Application app;
    private Activity home;

    /**
     * Reinitialises through TestSupport.init before each test and builds a started Activity, which
     * load uses to launch pages.
     */
    @Before
    public void setUp() throws Exception {
        app = TestSupport.init();
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private File appDir(String host) {
        return new File(app.getFilesDir(), "WVApp/" + host);
    }

    /**
     * Puts app.conf for HOST and the version first, then the given name and content pairs, so
     * files must hold an even count; each version gets its own zip in the cache dir, for example
     * '1.0.zip'.
     */
    private boolean installShop(String version, String... files) throws Exception {
        String[] entries = new String[files.length + 2];
        entries[0] = "app.conf";
        entries[1] = appConf(HOST, version);
        System.arraycopy(files, 0, entries, 2, files.length);
        return AppPlugin.install(zip(new File(app.getCacheDir(), version + ".zip"), entries));
    }

    /**
     * One install must put the page on disk and the same version into both ContainerManager and
     * AppStorage.
     */
    @Test
    public void installKeepsTheAppOnDiskAndInStorage() throws Exception {
        assertTrue(installShop("1.0", "index.html", INDEX, "old.html", "old"));

        assertEquals(INDEX, new String(Files.readAllBytes(new File(appDir(HOST), "index.html").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("1.0", ContainerManager.getInstance().getApps().get(HOST).getVersion());
        assertEquals("1.0", new AppStorage(app).getAllApp().get(HOST).getVersion());

        // a forced reinstall replaces the old version's files
        assertTrue(installShop("2.0", "index.html", INDEX));
        // old.html came only with 1.0, so its absence shows the 2.0 files were not merged into the
        // 1.0 ones.
        assertFalse(new File(appDir(HOST), "old.html").exists());
    }

    /**
     * Each broken app.conf keeps all its other fields, so a single missing piece decides the
     * refusal.
     */
    @Test
    public void installRefusesAZipWithoutAValidAppConf() throws Exception {
        File cache = app.getCacheDir();
        String noName = "{\"seqId\":1,\"version\":\"1.0\",\"host\":\"bad.example.com\",\"osv\":\"1\",\"downloadurl\":\"\"}";
        String noHost = "{\"seqId\":1,\"name\":\"bad\",\"version\":\"1.0\",\"osv\":\"1\",\"downloadurl\":\"\"}";
        String noVersion = "{\"seqId\":1,\"name\":\"bad\",\"host\":\"bad.example.com\",\"osv\":\"1\",\"downloadurl\":\"\"}";
        // A host of '../outside' would point appDir at filesDir/outside, which must stay absent
        // below.
        String outside = appConf("../outside", "1.0");

        assertFalse(AppPlugin.install(zip(new File(cache, "a.zip"), "index.html", INDEX)));
        assertFalse(AppPlugin.install(zip(new File(cache, "b.zip"), "app.conf", noName, "index.html", INDEX)));
        assertFalse(AppPlugin.install(zip(new File(cache, "c.zip"), "app.conf", noHost, "index.html", INDEX)));
        assertFalse(AppPlugin.install(zip(new File(cache, "d.zip"), "app.conf", noVersion, "index.html", INDEX)));
        assertFalse(AppPlugin.install(zip(new File(cache, "e.zip"), "app.conf", outside, "index.html", INDEX)));
        assertFalse(new File(app.getFilesDir(), "outside").exists());

        // A refused install leaves nothing behind, in memory or on disk.
        assertFalse(ContainerManager.getInstance().getApps().containsKey("bad.example.com"));
        assertFalse(appDir("bad.example.com").exists());
    }

    /**
     * The demo package at 1.0.0 is already present after setUp; a marker file shows whether init
     * rewrites its directory.
     */
    @Test
    public void initInstallsTheBuiltInPackagesOnlyWhenNewer() throws Exception {
        String demo = "demo.example.com";
        assertEquals("1.0.0", ContainerManager.getInstance().getApps().get(demo).getVersion());
        File marker = new File(appDir(demo), "marker");
        assertTrue(marker.createNewFile());

        AppPlugin.init(app);
        // Same version, so init left the directory alone.
        assertTrue(marker.exists());

        assertTrue(AppPlugin.install(zip(new File(app.getCacheDir(), "demo.zip"), "app.conf",
                appConf(demo, "1.2.0"), "index.html", INDEX)));
        // The installed 1.2.0 is newer than the built-in 1.0.0, so init must keep it.
        AppPlugin.init(app);
        assertEquals("1.2.0", ContainerManager.getInstance().getApps().get(demo).getVersion());
    }

    @Test
    public void loadShowsThePackagesPages() throws Exception {
        installShop("1.0", "index.html", INDEX, "page2.html", "<p>two</p>");

        // load returns true and starts AppHybridActivity, which shows the file through
        // loadDataWithBaseURL with the app's http url as base, so relative links resolve against
        // the host.
        assertTrue(AppPlugin.load(home, HOST));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppHybridActivity.class.getName(), intent.getComponent().getClassName());
        AppHybridActivity index = Robolectric.buildActivity(AppHybridActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(webviewOf(index)).getLastLoadDataWithBaseURL();
        assertEquals("http://" + HOST + "/index.html", shown.baseUrl);
        assertEquals(INDEX, shown.data);

        // A URL extra selects another file of the same package.
        Intent page2 = new Intent(home, AppHybridActivity.class).putExtra("URL", "http://" + HOST + "/page2.html");
        AppHybridActivity second = Robolectric.buildActivity(AppHybridActivity.class, page2).setup().get();
        assertEquals("<p>two</p>", shadowOf(webviewOf(second)).getLastLoadDataWithBaseURL().data);

        // A '..' path is refused: the activity shows the load-failed toast instead of a page.
        Intent outside = new Intent(home, AppHybridActivity.class).putExtra("URL", "http://" + HOST + "/../secret.html");
        Robolectric.buildActivity(AppHybridActivity.class, outside).setup();
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

        // An unknown host gives false and starts no activity.
        assertFalse(AppPlugin.load(home, "unknown.example.com"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Once the host is registered, AppWebViewClient answers its requests from the package files; a
     * null response leaves the web view to fetch from the network.
     */
    @Test
    public void appWebViewClientServesTheRegisteredAppsFiles() throws Exception {
        installShop("1.0", "index.html", INDEX, "js/app.js", "var a = 1;");
        assertTrue(AppPlugin.register(HOST));
        AppWebViewClient client = new AppWebViewClient(home);
        WebView view = new WebView(home);

        // The query string is ignored, and the MIME type follows the .js extension.
        WebResourceResponse js = client.shouldInterceptRequest(view, "http://" + HOST + "/js/app.js?v=1");
        assertEquals("application/javascript", js.getMimeType());
        assertEquals("var a = 1;", TestSupport.read(js.getData()));

        // A missing file, the bare root and another host all fall through.
        assertNull(client.shouldInterceptRequest(view, "http://" + HOST + "/js/missing.js"));
        assertNull(client.shouldInterceptRequest(view, "http://" + HOST + "/"));
        assertNull(client.shouldInterceptRequest(view, "http://other.example.com/js/app.js"));
    }

    /**
     * register sets ContainerManager's container and unregister clears it; uninstall then removes
     * the app from memory, storage and disk, after which register fails.
     */
    @Test
    public void uninstallRemovesTheApp() throws Exception {
        installShop("1.0", "index.html", INDEX);
        assertTrue(AppPlugin.register(HOST));
        assertNotNull(ContainerManager.getInstance().getContainer());
        AppPlugin.unregister(HOST);
        assertNull(ContainerManager.getInstance().getContainer());

        AppPlugin.uninstall(HOST);

        assertFalse(ContainerManager.getInstance().getApps().containsKey(HOST));
        assertFalse(new AppStorage(app).getAllApp().containsKey(HOST));
        assertFalse(AppPlugin.register(HOST));
        assertFalse(appDir(HOST).exists());
    }
}
