/*
 * Base class for page activities: onCreate creates the HybridViewController that subclasses show,
 * and onDestroy destroys its web view before the Activity's own teardown runs.
 */
package android.taobao.windvane.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * 页面Activity的基类，创建持有HybridWebView的mViewController
 */
public class BaseHybridActivity extends Activity {

    protected HybridViewController mViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewController = new HybridViewController(this);
    }

    @Override
    protected void onDestroy() {
        mViewController.getWebview().destroy();
        super.onDestroy();
    }
}
