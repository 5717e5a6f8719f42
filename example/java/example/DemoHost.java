package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.taobao.windvane.AppPlugin;
import android.taobao.windvane.HybridPlugin;
import android.taobao.windvane.WVAppParams;
import android.taobao.windvane.WapPlugin;
import android.taobao.windvane.activity.AppHybridActivity;
import android.taobao.windvane.activity.HybridViewController;
import android.taobao.windvane.activity.SimpleHybridActivity;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.config.GlobalConfig;
import android.view.ViewGroup;
import android.webkit.WebView;

import cdn.StaticFileServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host app's part, run under Robolectric: what an app's Application and screens do with the
 * library, against the CDN stand-in of stubs/ serving example/cdn (copied by the build to
 * target/example-cdn, beside the newer package demo-1.1.0.zip).
 */
@RunWith(HostRunner.class)
public class DemoHost {

    private static final String HOST = "demo.example.com";

    @Test
    public void run() throws Exception {
        // 1. the CDN stand-in, and the library's CDN setting pointed at it
        StaticFileServer cdn = new StaticFileServer(new File("target/example-cdn"), 600);
        GlobalConfig.cdnConfigUrl = cdn.getUrl();
        Path updateInfo = new File("target/example-cdn/demo-1-1.0.0-1.0-android/nativeapp.json").toPath();
        String info = new String(Files.readAllBytes(updateInfo), StandardCharsets.UTF_8);
        Files.write(updateInfo, info.replace("${cdn}", cdn.getUrl()).getBytes(StandardCharsets.UTF_8));

        // 2. the Application's onCreate: installs the package shipped in assets/wvapp
        Application app = RuntimeEnvironment.getApplication();
        WVAppParams params = new WVAppParams();
        params.appKey = "demoKey";
        params.ttid = "demo_ttid";
        HybridPlugin.init(app, params);
        AppPlugin.init(app);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        // 3. open the offline package
        AppPlugin.load(home, HOST);
        showPage(AppHybridActivity.class, shadowOf(home).getNextStartedActivity());

        // 4. open a module link; its rule comes from the CDN
        WapPlugin.getInstance().gotoModule(home, "waplugin://item?id=42&from=demo");
        showPage(SimpleHybridActivity.class, waitForActivity(home));

        // 5. update the package from the CDN, then open it again
        AppPlugin.update(null, false, null);
        for (int i = 0; i < 100 && !"1.1.0".equals(ContainerManager.getInstance().getApps().get(HOST).getVersion()); i++) {
            idle();
        }
        System.out.println("installed version: " + ContainerManager.getInstance().getApps().get(HOST).getVersion());
        cdn.stop();
    }

    private static void showPage(Class<? extends Activity> cls, Intent intent) {
        System.out.println("started: " + cls.getSimpleName());
        Activity page = Robolectric.buildActivity(cls, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        WebView webview = ((HybridViewController) content.getChildAt(0)).getWebview();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webview).getLastLoadDataWithBaseURL();
        if (data != null) {
            System.out.println("base url: " + data.baseUrl);
            System.out.println(data.data);
        } else {
            System.out.println("loads: " + shadowOf(webview).getLastLoadedUrl());
        }
    }

    private static Intent waitForActivity(Activity home) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            Intent intent = shadowOf(home).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        throw new IllegalStateException("no activity was started");
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
