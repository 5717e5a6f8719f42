/*
 * Robolectric tests of AppPlugin.update against the test CDN. announce serves an update
 * description for the demo package. update either only checks, reporting a newer version to the
 * listener, or downloads and installs the announced zip on the library's thread. Tests poll with
 * waitFor, and settle before asserting that nothing happened.
 */
package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.appConf;
import static android.taobao.windvane.TestSupport.serve;
import static android.taobao.windvane.TestSupport.waitFor;
import static android.taobao.windvane.TestSupport.webviewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.taobao.windvane.activity.AppHybridActivity;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.app.WebAppInfo;
import android.taobao.windvane.app.update.UpdateListener;

import example.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Updates of the built-in demo package (demo.example.com 1.0.0, seqId 1, osv 1.0). */
@RunWith(HostRunner.class)
public class AppUpdateTest {

    private static final String HOST = "demo.example.com";
    /**
     * Path on the test CDN where announce places the update description for the demo package.
     */
    private static final String INFO_PATH = "demo-1-1.0.0-1.0-android/nativeapp.json";

    private final List<String> updates = new ArrayList<String>();
    /**
     * Records each report as 'old->new', adding ' on main' when it is delivered on the main
     * looper, which the check test requires.
     */
    private final UpdateListener listener = new UpdateListener() {
        @Override
        public void onUpdate(WebAppInfo oldApp, WebAppInfo newApp) {
            boolean main = Looper.myLooper() == Looper.getMainLooper();
            updates.add(oldApp.getVersion() + "->" + newApp.getVersion() + (main ? " on main" : ""));
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
    }

    private WebAppInfo demo() {
        return ContainerManager.getInstance().getApps().get(HOST);
    }

    /** The installed version; none while an install on the library's thread replaces the app. */
    private String version() {
        WebAppInfo app = demo();
        return app == null ? null : app.getVersion();
    }

    /** Serves nativeapp.json announcing version, with its package at /zipName. */
    private void announce(String version, String zipName) throws Exception {
        // appConf emits an empty downloadurl; replacing it points the update at the zip on the
        // test CDN.
        String conf = appConf(HOST, version).replace("\"downloadurl\":\"\"",
                "\"downloadurl\":\"" + TestSupport.cdn().getUrl() + "/" + zipName + "\"");
        serve(INFO_PATH, conf);
    }

    /**
     * Check-only mode: an announced version equal to the installed one must not be reported, so
     * the test waits for the request, settles, then expects no report.
     */
    @Test
    public void checkOnlyReportsANewerVersion() throws Exception {
        announce("1.0.0", "none.zip");
        int before = TestSupport.cdn().requests.size();
        AppPlugin.update(demo(), true, listener);
        waitFor(() -> TestSupport.cdn().requests.size() > before);
        TestSupport.settle();
        assertTrue(updates.isEmpty());

        announce("1.1.0", "none.zip");
        AppPlugin.update(demo(), true, listener);
        waitFor(() -> !updates.isEmpty());
        // The newer 1.1.0 is reported on the main thread, yet the installed version stays 1.0.0
        // because check-only does not install.
        assertEquals("1.0.0->1.1.0 on main", updates.get(0));
        assertEquals("1.0.0", demo().getVersion());
    }

    /**
     * With check-only off, the update installs 2.0.0 without calling the listener, and the next
     * load shows the new page.
     */
    @Test
    public void updateDownloadsAndInstallsTheNewerPackage() throws Exception {
        TestSupport.serveZip("demo-2.0.0.zip", "app.conf", appConf(HOST, "2.0.0"), "index.html", "<p>new</p>");
        announce("2.0.0", "demo-2.0.0.zip");

        AppPlugin.update(demo(), false, listener);
        waitFor(() -> "2.0.0".equals(version()));
        assertTrue(updates.isEmpty());

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppPlugin.load(home, HOST));
        AppHybridActivity page = Robolectric.buildActivity(AppHybridActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("<p>new</p>", shadowOf(webviewOf(page)).getLastLoadDataWithBaseURL().data);
    }

    /**
     * With null info, update acts on the sole installed app, whose count is asserted first; a null
     * listener is accepted.
     */
    @Test
    public void updateWithoutInfoTakesTheOnlyAppAndAFailedFetchChangesNothing() throws Exception {
        assertEquals(1, ContainerManager.getInstance().getApps().size());
        announce("3.0.0", "missing.zip");
        AppPlugin.update(null, false, null);
        // The 404 for the zip leaves 1.0.0 in place; after the zip is served, a retry installs
        // 3.0.0.
        waitFor(() -> TestSupport.cdn().requests.contains("GET /missing.zip 404"));
        TestSupport.settle();
        assertEquals("1.0.0", demo().getVersion());

        TestSupport.serveZip("demo-3.0.0.zip", "app.conf", appConf(HOST, "3.0.0"), "index.html", "<p>3</p>");
        announce("3.0.0", "demo-3.0.0.zip");
        AppPlugin.update(null, false, null);
        waitFor(() -> "3.0.0".equals(version()));
    }
}
