/*
 * Tests how HybridWebViewClient.shouldOverrideUrlLoading works with a TBUrlFilter that reads its
 * rules from a served urlRule.json. Links that match a rule go to the listener with the rule's
 * code and extracted params. Tagged links carry their own code, a lock value of 1 stops all
 * interception, and mailto and tel links start activities. Each test gets a fresh Activity, web
 * view and client; startFilter has to run before any check that expects a match.
 */
package android.taobao.windvane;

import static android.taobao.windvane.TestSupport.CDN_FOLDER;
import static android.taobao.windvane.TestSupport.serve;
import static android.taobao.windvane.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.taobao.windvane.filter.TBUrlFilter;
import android.taobao.windvane.filter.UrlFilterListener;
import android.taobao.windvane.filter.WVUrlResolver;
import android.taobao.windvane.filter.rule.URLInfo;
import android.taobao.windvane.webview.HybridWebView;
import android.taobao.windvane.webview.HybridWebViewClient;

import example.HostRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class UrlFilterTest {

    /**
     * Matches rule 1 and yields the params {id=123}.
     */
    private static final String ITEM = "http://m.example.com/item/123.html";

    private Activity home;
    private HybridWebView view;
    private HybridWebViewClient client;
    private TBUrlFilter filter;
    private final List<String> intercepted = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.init();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        view = new HybridWebView(home);
        client = new HybridWebViewClient(home);
    }

    /** Serves urlRule.json, sets a TBUrlFilter on the client and waits until it has the rules. */
    private void startFilter(int lock) throws Exception {
        // Rule 1 (rutype 0) names regex group 1 "id". Rule 2 (rutype 1) takes query param q as
        // "keyword", so "search?q=shoes&page=2" gives {keyword=shoes} and page is dropped.
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("target", 1).put("rutype", 0)
                        .put("pattern", "http://m\\.example\\.com/item/(\\d+)\\.html").put("indexp", "id:1"))
                .put(new JSONObject().put("target", 2).put("rutype", 1)
                        .put("pattern", "http://m\\.example\\.com/search\\?.*").put("namep", "keyword:q"));
        serve(CDN_FOLDER + "/urlRule.json", new JSONObject().put("lock", lock).put("rules", rules).toString());
        filter = new TBUrlFilter(home, new UrlFilterListener() {
            @Override
            public void onUrlIntercept(URLInfo info, int flag) {
                intercepted.add(info.getCode() + " " + info.getParams());
            }
        });
        client.setUrlFilter(filter);
        // The rules arrive on the library's threads, so the looper is pumped until the resolver
        // holds them.
        waitFor(() -> WVUrlResolver.getRuleConf() != null);
        // the resolver reloads its rules just after storing them
        TestSupport.settle();
    }

    /**
     * Returns whether the load was overridden, plus the first listener call as "code params", e.g.
     * "true 1 {id=123}", or just "false".
     */
    private String intercept(String url) {
        intercepted.clear();
        boolean overridden = client.shouldOverrideUrlLoading(view, url);
        // The listener call can be posted to the main looper, so it is run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return overridden + (intercepted.isEmpty() ? "" : " " + intercepted.get(0));
    }

    @Test
    public void linksMatchingARuleAreHandedToTheListener() throws Exception {
        startFilter(0);
        assertEquals("true 1 {id=123}", intercept(ITEM));
        assertEquals("true 2 {keyword=shoes}", intercept("http://m.example.com/search?q=shoes&page=2"));
        assertEquals("false", intercept("http://m.example.com/about.html"));

        // An unavailable filter lets even a matching link through.
        filter.setAvailable(false);
        assertEquals("false", intercept(ITEM));
    }

    @Test
    public void taggedLinksGiveTheirOwnCode() throws Exception {
        startFilter(0);
        // "3;id:itemId" gives code 3 and maps the itemId param to id. With no mapping, or a code
        // that is not a number, nothing is intercepted.
        assertEquals("true 3 {id=42}", intercept("http://a.example.com/x?_wv_url_hyid=3;id:itemId&itemId=42"));
        assertEquals("false", intercept("http://a.example.com/x?_wv_url_hyid=3&itemId=42"));
        assertEquals("false", intercept("http://a.example.com/x?_wv_url_hyid=x;id:itemId&itemId=42"));
    }

    @Test
    public void lockedRulesInterceptNothing() throws Exception {
        startFilter(1);
        // With lock 1, the rule that matched ITEM above no longer intercepts it.
        assertEquals("false", intercept(ITEM));
    }

    @Test
    public void mailAndPhoneLinksOpenTheirApps() throws Exception {
        // mailto is handled before any filter is set, with an ACTION_VIEW intent carrying the
        // link.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:a@example.com", mail.getDataString());

        startFilter(0);
        // A tel link opens its activity and is not passed to the listener, even with rules loaded.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("tel:10086", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(intercepted.size() > 0);
    }
}
