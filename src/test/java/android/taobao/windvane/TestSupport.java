package android.taobao.windvane;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.taobao.windvane.activity.HybridViewController;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.file.FileAccesser;
import android.taobao.windvane.webview.HybridWebView;
import android.view.ViewGroup;

import cdn.StaticFileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the host's start, the CDN stand-in and waiting for the library's threads. */
public class TestSupport {

    public static final String APP_KEY = "testKey";
    public static final String TTID = "test_ttid";
    /** Where the CDN keeps this app's files: cacheRule.json, urlRule.json, and a folder per module. */
    public static final String CDN_FOLDER = APP_KEY + "-" + TTID + "-5.0.0";

    private static File cdnDir;
    private static StaticFileServer cdn;

    /** The CDN stand-in, started once per test JVM (the library keeps the CDN urls it builds). */
    public static synchronized StaticFileServer cdn() throws IOException {
        if (cdn == null) {
            cdnDir = Files.createTempDirectory("cdn").toFile();
            cdn = new StaticFileServer(cdnDir, 600);
        }
        return cdn;
    }

    /** Starts the library as a host's Application does, with its CDN setting on the stand-in. */
    public static Application init() throws IOException {
        GlobalConfig.cdnConfigUrl = cdn().getUrl();
        Application app = RuntimeEnvironment.getApplication();
        WVAppParams params = new WVAppParams();
        params.appKey = APP_KEY;
        params.ttid = TTID;
        HybridPlugin.init(app, params);
        AppPlugin.init(app);
        return app;
    }

    /** Writes a file that the CDN stand-in serves at /path, and returns its url. */
    public static String serve(String path, String content) throws IOException {
        File file = new File(cdnDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return cdn.getUrl() + "/" + path;
    }

    /** Writes a zip of name/content pairs that the CDN stand-in serves at /path, and returns its url. */
    public static String serveZip(String path, String... entries) throws IOException {
        zip(new File(cdnDir, path), entries);
        return cdn.getUrl() + "/" + path;
    }

    /** Writes a zip of name/content pairs. */
    public static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        out.close();
        return file;
    }

    public static String appConf(String host, String version) {
        return "{\"seqId\":3,\"name\":\"" + host + "\",\"version\":\"" + version + "\",\"host\":\"" + host
                + "\",\"osv\":\"1.0\",\"downloadurl\":\"\",\"time\":\"2026-12-01\"}";
    }

    public static String read(InputStream in) throws IOException {
        return new String(FileAccesser.read(in), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds, as the library's threads call back. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    /** Lets work already handed to the library's threads finish, then runs the main looper. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HybridViewController controllerOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (HybridViewController) content.getChildAt(0);
    }

    public static HybridWebView webviewOf(Activity activity) {
        return controllerOf(activity).getWebview();
    }
}
