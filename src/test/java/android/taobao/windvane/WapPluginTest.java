package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.CDN_FOLDER;
import static android.taobao.windvane.TestSupport.serve;
import static android.taobao.windvane.TestSupport.waitFor;
import static android.taobao.windvane.TestSupport.webviewOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.taobao.windvane.activity.SimpleHybridActivity;
import android.taobao.windvane.util.DigestUtils;
import android.webkit.WebView;

import example.HostRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(HostRunner.class)
@Config(shadows = WapPluginTest.PostRecordingWebView.class)
public class WapPluginTest {

    /**
     * The toast text expected when a rule cannot be used.
     */
    private static final String ERROR = "对不起，系统出现异常";

    /** Robolectric's web view, which records postUrl too. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Both stay null unless postUrl was called.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    private Activity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void serveRule(String module, JSONObject rule) throws Exception {
        // The path where the plugin looks for a module's rule, e.g.
        // "testKey-test_ttid-5.0.0-demo/waplugin.json".
        serve(CDN_FOLDER + "-" + module + "/waplugin.json", rule.toString());
    }

    private SimpleHybridActivity started() {
        // Takes the intent the plugin started, checks it targets SimpleHybridActivity and builds
        // that activity, so its web view loads the url.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SimpleHybridActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SimpleHybridActivity.class, intent).setup().get();
    }

    @Test
    public void plainUrlOpensAtOnce() throws Exception {
        // A baseline count that proves no rule was fetched.
        int requests = TestSupport.cdn().requests.size();
        WapPlugin.getInstance().gotoModule(home, "http://m.example.com/a.html");
        assertEquals("http://m.example.com/a.html", shadowOf(webviewOf(started())).getLastLoadedUrl());
        assertEquals(requests, TestSupport.cdn().requests.size());
    }

    @Test
    public void moduleLinkOpensTheRulesUrlAndKeepsTheRule() throws Exception {
        serveRule("demo", new JSONObject().put("t", "http://host/item?id=${id}&ttid=${ttid}&n=${none}"));
        WapPlugin.getInstance().gotoModule(home, "waplugin://demo?id=7&x=y");
        // The first use of a module fetches its rule on another thread, so the test waits for the
        // activity start.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        String expected = "http://host/item?id=7&ttid=" + TestSupport.TTID + "&n=&x=y";
        assertEquals(expected, shadowOf(webviewOf(started())).getLastLoadedUrl());

        int requests = TestSupport.cdn().requests.size();
        // The kept rule is used with no new request, and the activity starts without waiting.
        WapPlugin.getInstance().gotoModule(home, "waplugin://demo?id=8");
        assertEquals("http://host/item?id=8&ttid=" + TestSupport.TTID + "&n=",
                shadowOf(webviewOf(started())).getLastLoadedUrl());
        assertEquals(requests, TestSupport.cdn().requests.size());
    }

    @Test
    public void postRuleSendsTheQueryAsData() throws Exception {
        String t = "http://host/buy?id=${id}";
        String salt = "YOUR_RULE_TOKEN_SALT";
        serveRule("buy", new JSONObject().put("t", t).put("rt", "post").put("pk", "k1")
                .put("tk", DigestUtils.md5ToHex(t + "k1" + TestSupport.TTID + salt)));
        WapPlugin.getInstance().gotoModule(home, "waplugin://buy?id=5");
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);

        PostRecordingWebView web = (PostRecordingWebView) shadowOf(webviewOf(started()));
        // The part of the filled template before "?" is posted to, and the query "id=5" is the
        // body.
        assertEquals("http://host/buy", web.postedUrl);
        assertArrayEquals("id=5".getBytes(), web.postedData);
    }

    @Test
    public void badTokenOrMissingModuleShowsTheError() throws Exception {
        // A token that does not match the computed one is rejected with the error toast.
        serveRule("forged", new JSONObject().put("t", "http://host/x").put("tk", "0123"));
        WapPlugin.getInstance().gotoModule(home, "waplugin://forged?id=1");
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());

        // A module with no rule fails on each try, raising the toast count to 2 and then 3, and no
        // activity is started.
        WapPlugin.getInstance().gotoModule(home, "waplugin://gone?id=1");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        WapPlugin.getInstance().gotoModule(home, "waplugin://gone?id=1");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
