/*
 * Shows the page named by the URL intent extra; when a DATA byte array extra is present, the web
 * view posts those bytes to that URL instead of loading it.
 */
package android.taobao.windvane.activity;

import android.content.Intent;
import android.os.Bundle;
import android.taobao.windvane.config.WVConstants;

/**
 * 显示"URL" extra的页面；带"DATA" extra（post规则的数据）时向该url提交数据
 */
public class SimpleHybridActivity extends BaseHybridActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, since it creates mViewController.
        super.onCreate(savedInstanceState);
        setContentView(mViewController);
        Intent intent = getIntent();
        String url = intent.getStringExtra(WVConstants.INTENT_EXTRA_URL);
        byte[] data = intent.getByteArrayExtra(WVConstants.INTENT_EXTRA_DATA);
        if (data != null) {
            mViewController.getWebview().postUrl(url, data);
        } else {
            mViewController.getWebview().loadUrl(url);
        }
    }
}
