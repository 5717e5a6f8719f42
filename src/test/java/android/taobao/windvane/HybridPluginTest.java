/*
 * Drives the library's public entry points under Robolectric against the local static file server
 * from TestSupport. The tests cover init and environment switching, and trusted-url checks before
 * and after a served cache rule. They also cover the web view client's lifecycle callbacks
 * (loading indicator, error toast, SSL dialog), debug-panel broadcasts, statistics flushing and
 * upload, and cookies. The tests share static library state such as GlobalConfig, CacheManager and
 * WVStatUtil, so each one calls TestSupport.init first. Name-ascending order puts the a_ test,
 * with its uninitialized check, ahead of the others in this class.
 */
package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.CDN_FOLDER;
import static android.taobao.windvane.TestSupport.serve;
import static android.taobao.windvane.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.taobao.windvane.activity.SimpleHybridActivity;
import android.taobao.windvane.cache.CacheManager;
import android.taobao.windvane.config.EnvEnum;
import android.taobao.windvane.config.GlobalConfig;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.connect.api.ApiRequest;
import android.taobao.windvane.connect.api.ApiUrlManager;
import android.taobao.windvane.connect.api.IApiAdapter;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.filter.TBUrlFilter;
import android.taobao.windvane.filter.UrlFilterListener;
import android.taobao.windvane.filter.WVUrlResolver;
import android.taobao.windvane.filter.rule.URLInfo;
import android.taobao.windvane.monitor.WVStatUtil;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.webview.HybridWebView;
import android.taobao.windvane.webview.HybridWebViewClient;
import android.taobao.windvane.webview.WVCookieManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import example.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Set-up, page lifecycle, cookies, the debug panel and statistics. The init test runs first. */
@RunWith(HostRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HybridPluginTest {

    /**
     * A page on m.example.com, which isTrustedUrl rejects until a served alidomain rule covers
     * example.com.
     */
    private static final String PAGE = "http://m.example.com/p.html";
    /**
     * The toast text the client is expected to show after onReceivedError.
     */
    private static final String FAILED = "页面加载失败";

    /** The host's own adapter for the statistics upload: a GET to the CDN stand-in. */
    public static class StatAdapter implements IApiAdapter {
        @Override
        public String formatUrl(ApiRequest request) {
            // Builds the upload url from the current cdnConfigUrl and the processCount data param,
            // so one flushed page yields "/stat?count=1", the entry the statistics test looks for
            // in the server's request log.
            return GlobalConfig.cdnConfigUrl + "/stat?count=" + request.getDataParam("processCount");
        }

        @Override
        public String formatBody(ApiRequest request) {
            // The upload is a plain GET, so there is no body.
            return "";
        }
    }

    /**
     * Records which decision the SSL dialog's buttons led to; result stays null until proceed or
     * cancel is called.
     */
    private static class RecordingSslHandler extends SslErrorHandler {
        String result;

        @Override
        public void proceed() {
            result = "proceed";
        }

        @Override
        public void cancel() {
            result = "cancel";
        }
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, so posted UI changes such as
        // visibility, toasts and broadcasts happen before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves cacheRule.json with these fields and lets the library fetch it. */
    private static void fetchCacheRule(JSONObject rule) throws Exception {
        // Adds an empty urlcache object to the given fields, changing the caller's JSONObject, and
        // writes it where ApiUrlManager looks for cacheRule.json.
        serve(CDN_FOLDER + "/cacheRule.json", rule.put("urlcache", new JSONObject()).toString());
        CacheManager.getInstance().updateConfig(true);
        // The fetch finishes on the library's threads, so the looper is pumped until a rule config
        // exists.
        waitFor(() -> CacheManager.getInstance().getRuleConfig() != null);
    }

    @Test
    public void a_initNeedsAContextAndSetsUpTheLibrary() throws Exception {
        // A null context must end in a NullPointerException; fail() catches a call that returns
        // normally.
        try {
            HybridPlugin.init(null, new WVAppParams());
            fail();
        } catch (NullPointerException expected) {
        }
        // The failed call must not leave the library marked as initialized.
        assertFalse(HybridPlugin.isInitialized());

        TestSupport.init();
        assertTrue(HybridPlugin.isInitialized());
        // Config urls are built from the server url plus CDN_FOLDER, e.g.
        // "<url>/testKey-test_ttid-5.0.0/cacheRule.json"; module rules append "-item" to the
        // folder name.
        String folder = TestSupport.cdn().getUrl() + "/" + CDN_FOLDER;
        assertEquals(folder + "/cacheRule.json", ApiUrlManager.getCacheConfigUrl());
        assertEquals(folder + "-item/waplugin.json", ApiUrlManager.getWapModuleConfigUrl("item"));
    }

    @Test
    public void envModeSwitchesTheServersAndTrustedDomainsFollowTheServedRule() throws Exception {
        TestSupport.init();
        HybridPlugin.setEnvMode(EnvEnum.DAILY);
        assertEquals(EnvEnum.DAILY.getCDNUrl(), GlobalConfig.cdnConfigUrl);
        assertEquals(EnvEnum.DAILY.getMtopUrl(), GlobalConfig.baseUrl);
        // A null environment is ignored, so DAILY's CDN url stays in place.
        HybridPlugin.setEnvMode((EnvEnum) null);
        assertEquals(EnvEnum.DAILY.getCDNUrl(), GlobalConfig.cdnConfigUrl);
        HybridPlugin.setEnvMode(EnvEnum.PRE.getKey());
        assertEquals(EnvEnum.PRE.getCDNUrl(), GlobalConfig.cdnConfigUrl);
        assertEquals(EnvEnum.PRE.getMtopUrl(), GlobalConfig.baseUrl);
        // An unknown numeric mode, 99 here, falls back to ONLINE's servers.
        HybridPlugin.setEnvMode(99);
        assertEquals(EnvEnum.ONLINE.getCDNUrl(), GlobalConfig.cdnConfigUrl);
        assertEquals(EnvEnum.ONLINE.getMtopUrl(), GlobalConfig.baseUrl);

        // With no rule fetched, lwurl.to itself is trusted. A host that only starts with it, and a
        // url that puts a trusted host before "@", are not.
        assertTrue(HybridPlugin.isTrustedUrl("https://lwurl.to/a"));
        assertFalse(HybridPlugin.isTrustedUrl("https://lwurl.to.example.com/a"));
        assertFalse(HybridPlugin.isTrustedUrl("https://m.taobao.com@example.com/a"));
        assertFalse(HybridPlugin.isTrustedUrl(PAGE));
        // setEnvMode replaced cdnConfigUrl, so it is pointed back at the local server before the
        // rule is fetched.
        GlobalConfig.cdnConfigUrl = TestSupport.cdn().getUrl();
        fetchCacheRule(new JSONObject().put("alidomain", "^https?://([^/]+\\.)*example\\.com/.*"));
        // Once served, the alidomain pattern takes the place of the default list: PAGE becomes
        // trusted and lwurl.to no longer is.
        assertTrue(HybridPlugin.isTrustedUrl(PAGE));
        assertFalse(HybridPlugin.isTrustedUrl("https://lwurl.to/a"));
    }

    @Test
    public void pageLifecycleDrivesTheLoadingIndicator() throws Exception {
        Application app = TestSupport.init();
        // The URL extra names the page to load; setup runs the activity through create, start and
        // resume.
        SimpleHybridActivity page = Robolectric.buildActivity(SimpleHybridActivity.class,
                new Intent(app, SimpleHybridActivity.class).putExtra("URL", PAGE)).setup().get();
        HybridWebView view = TestSupport.webviewOf(page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The controller's second child is the loading indicator, per the visibility checks that
        // follow.
        View loading = TestSupport.controllerOf(page).getChildAt(1);

        client.onPageStarted(view, PAGE, null);
        idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(view, PAGE);
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        // After the page finishes, the client runs script that fires 'WindVaneReady' with version
        // 5.0.0.
        String ready = shadowOf(view).getLastEvaluatedJavascript();
        assertTrue(ready, ready.contains("'WindVaneReady'") && ready.contains("{'version':'5.0.0'}"));

        client.onPageStarted(view, PAGE, null);
        // A load error (-2) hides the indicator, as a finish does, and shows the FAILED toast.
        client.onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        // A baseline, so each SSL answer can be shown to add exactly one toast.
        int toasts = ShadowToast.shownToastCount();
        RecordingSslHandler ok = new RecordingSslHandler();
        // The SslError argument is null here. Even the positive button ends in cancel() and one
        // more toast.
        client.onReceivedSslError(view, ok, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("cancel", ok.result);
        assertEquals(++toasts, ShadowToast.shownToastCount());

        RecordingSslHandler cancel = new RecordingSslHandler();
        // The negative button likewise cancels and adds one toast.
        client.onReceivedSslError(view, cancel, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("cancel", cancel.result);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void panelBroadcastsOnlyWhileDebugging() throws Exception {
        Application app = TestSupport.init();
        // Panel broadcasts are only sent while debugging is on; the second half turns it off and
        // expects none.
        HybridPlugin.setDebug(true);
        List<String> got = new ArrayList<String>();
        DebugToolsHelper.registerBroadCast(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                // Each broadcast is flattened to "type status operate network code"; extras that
                // are absent print as null.
                got.add(b.getString("panel_type") + " " + b.get("page_status") + " " + b.get("webview_operate")
                        + " " + b.get("from_network") + " " + b.get("result_code"));
            }
        });
        // One rule with target 5 for item.html, so overriding that link yields a panel_rule_msg
        // with result code 5.
        serve(CDN_FOLDER + "/urlRule.json", new JSONObject().put("rules", new JSONArray().put(
                new JSONObject().put("target", 5).put("pattern", "http://m\\.example\\.com/item\\.html"))).toString());
        TBUrlFilter filter = new TBUrlFilter(app, new UrlFilterListener() {
            @Override
            public void onUrlIntercept(URLInfo info, int flag) {
            }
        });
        waitFor(() -> WVUrlResolver.getRuleConf() != null);
        // The resolver reloads its rules just after storing them, so the test waits past that
        // before using the filter.
        TestSupport.settle();

        // Creating the view sends webview_switch_msg with operate 1, and destroy sends it with
        // operate 2.
        HybridWebView view = new HybridWebView(app);
        WebViewClient client = shadowOf(view).getWebViewClient();
        ((HybridWebViewClient) client).setUrlFilter(filter);
        client.onPageStarted(view, PAGE, null);
        client.shouldInterceptRequest(view, "http://m.example.com/a.js");
        client.onPageFinished(view, PAGE);
        client.shouldOverrideUrlLoading(view, "http://m.example.com/item.html");
        view.destroy();
        idle();
        // The expected list pins the order in which broadcasts arrive after idle: the cache
        // message for a.js (from_network 1) comes after FINISH, not between START and LOADING.
        assertEquals("[webview_switch_msg null 1 null null, "
                + "panel_status_msg START null null null, panel_status_msg LOADING null null null, "
                + "panel_status_msg FINISH null null null, panel_cache_msg null null 1 null, "
                + "panel_rule_msg null null null 5, webview_switch_msg null 2 null null]", got.toString());

        HybridPlugin.setDebug(false);
        got.clear();
        // With debugging off, neither a page start nor a new web view broadcasts anything.
        client.onPageStarted(view, PAGE, null);
        new HybridWebView(app);
        idle();
        assertTrue(got.isEmpty());

        HybridPlugin.openLog(true);
        assertTrue(TaoLog.getLogStatus());
        HybridPlugin.openLog(false);
        assertFalse(TaoLog.getLogStatus());
    }

    @Test
    public void statisticsAreFlushedOnPageFinishAndUploadedAfterTheInterval() throws Exception {
        Application app = TestSupport.init();
        // A served statistics value of 1 turns WVServerConfig.STATISTICS on, which the counting
        // below depends on.
        fetchCacheRule(new JSONObject().put("statistics", 1));
        assertTrue(WVServerConfig.STATISTICS);
        HybridWebView view = new HybridWebView(app);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A served script requested with _wvcrc=1 and read to the end; the finish that follows
        // flushes one counted page.
        TestSupport.read(client.shouldInterceptRequest(view, serve("s/a.js", "var s;") + "?_wvcrc=1").getData());
        client.onPageFinished(view, PAGE);
        assertEquals(1, WVStatUtil.getData().getTotalCount());

        WVStatUtil.setUploadAdapter(StatAdapter.class);
        serve("stat", "ok");
        // The upload interval has not passed yet, so this call sends nothing, checked after
        // settle.
        WVStatUtil.uploadData();
        TestSupport.settle();
        assertFalse(TestSupport.cdn().requests.contains("GET /stat?count=1 200"));

        // Moves the stored last-upload time in the "WVStat" preferences back 13 hours, so the next
        // call uploads and the count then drops to 0.
        app.getSharedPreferences("WVStat", 0).edit()
                .putLong("WVTime", System.currentTimeMillis() - 13 * 60 * 60 * 1000L).commit();
        WVStatUtil.uploadData();
        waitFor(() -> TestSupport.cdn().requests.contains("GET /stat?count=1 200"));
        waitFor(() -> WVStatUtil.getData().getTotalCount() == 0);
    }

    @Test
    public void webCookiesAreKeptPerUrl() throws Exception {
        TestSupport.init();
        // Cookies are stored and read per url; an empty url gives null.
        WVCookieManager.setCookie(PAGE, "sid=42");
        assertTrue(WVCookieManager.getCookie(PAGE).contains("sid=42"));
        assertNull(WVCookieManager.getCookie(""));
    }
}
