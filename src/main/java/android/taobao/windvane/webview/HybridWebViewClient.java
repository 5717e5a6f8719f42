/*
 * Extends the platform WebViewClient to feed page lifecycle events into logging, monitoring and
 * debug status messages, to send navigations through an optional UrlFilter or to external apps,
 * and to answer subresource requests from CacheManager. onPageStarted records the page URL and
 * clears the appcache flag. shouldInterceptRequest sets that flag when a .manifest URL is
 * requested, and answers cacheable URLs through one of two strategies chosen by
 * enableTakeDownload. onPageFinished then drops the page's cache entry if the flag was set.
 * Several callbacks cast the view to HybridWebView without a check, so this client must be
 * attached to one.
 */
package android.taobao.windvane.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.taobao.windvane.cache.CacheManager;
import android.taobao.windvane.cache.WrapFileInfo;
import android.taobao.windvane.config.WVServerConfig;
import android.taobao.windvane.debug.DebugConstants;
import android.taobao.windvane.debug.DebugToolsHelper;
import android.taobao.windvane.filter.UrlFilter;
import android.taobao.windvane.jsbridge.WVJsPatch;
import android.taobao.windvane.monitor.UserTrackUtil;
import android.taobao.windvane.monitor.WVMonitor;
import android.taobao.windvane.monitor.WVStatUtil;
import android.taobao.windvane.util.StorageMgr;
import android.taobao.windvane.util.TaoLog;
import android.taobao.windvane.util.WVUrlUtil;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HybridWebViewClient extends WebViewClient
{
    private static final String TAG = "HybridWebViewClient";
    protected Context mContext;
    
    /**
     * Optional. When set, it alone decides every navigation that is not mailto: or tel: in
     * shouldOverrideUrlLoading.
     */
    protected UrlFilter filter = null;
    /**
     * Set only in the constructor. When true, wrapperResponse returns null instead of fetching a
     * non-HTML resource synchronously.
     */
    private boolean sdcardChanged = false;
	/**
	 * Chooses the intercept strategy: true uses wrapperResponse and false uses doubleDownResponse.
	 */
	private boolean enableTakeDownload = true;
    /**
     * Per-page flag. onPageStarted resets it, any intercepted URL ending in .manifest sets it, and
     * onPageFinished reads it.
     */
    private boolean isAppcacheEnabled = false;
    /**
     * URL of the page now loading. It is passed to every CacheManager download call and is the key
     * removed in onPageFinished.
     */
    private String currentUrl = null;

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
	    if (TaoLog.getLogStatus()) {
	        TaoLog.v(TAG, "Page start: " + url);
	    }	    
	    // Reset before the new page's subresources are intercepted, so a manifest seen on the
	    // previous page does not carry over.
	    isAppcacheEnabled = false;
	    currentUrl = url;
	    ((HybridWebView)view).onMessage(400, null);
	    // START and LOADING are both reported at once, since no separate loading callback exists
	    // here.
	    DebugToolsHelper.sendStatusMsg(mContext, url, DebugConstants.PageStatusEnum.START.getValue(), "", 0);
        DebugToolsHelper.sendStatusMsg(mContext, url, DebugConstants.PageStatusEnum.LOADING.getValue(), "", 0);
	    WVMonitor.reportPageStart(url);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
	    HybridWebView webview = (HybridWebView)view;
	    if (TaoLog.getLogStatus()) {
	        TaoLog.v(TAG, "Page finish: " + url);
	    }
	    WVMonitor.reportPageFinish(url, true);
	    webview.onMessage(401, null);
	    // execute JS patch after load url
	    WVJsPatch.getInstance().execute(view, url);
	    // Tells page scripts through the callback context that the bridge is ready, after the JS
	    // patch has run.
	    webview.getWVCallBackContext().fireEvent("WindVaneReady", String.format("{'version':'%s'}", "5.0.0"));
        // A page that requested an appcache manifest has its entry removed, keyed by currentUrl
        // rather than the finished url.
        if (isAppcacheEnabled) {
            CacheManager.getInstance().removeCache(currentUrl);
        }
        DebugToolsHelper.sendStatusMsg(mContext, url, DebugConstants.PageStatusEnum.FINISH.getValue(), "", 0);
        DebugToolsHelper.sendCacheMsg(mContext);
        // Stats gathered during the load are flushed once per finished page.
        WVStatUtil.flushData();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
	    if (TaoLog.getLogStatus()) {
	        TaoLog.v(TAG, "Receive error, code: " + errorCode + "; desc: " + description + "; url: " + failingUrl);
	    }
	    
	    String viewUrl = view.getUrl();
	    
	    // Only a failure of the main page goes to the view as message 402. That means the view URL
	    // equals the failing URL, or the view has no URL yet. Failed subresources are only logged
	    // and reported.
	    if (null == viewUrl || viewUrl.equals(failingUrl)) {
	        ((HybridWebView)view).onMessage(402, failingUrl);
	    }
	    // Host lookup failures are never sent to user tracking. Other codes are sent only when
	    // WVServerConfig.LOG is on.
	    if (errorCode != ERROR_HOST_LOOKUP && WVServerConfig.LOG) {
            String msg = "5.0.0" +"|"+ description + "|" + failingUrl;
            UserTrackUtil.commitEvent(21042, String.valueOf(errorCode), null, msg);
        }
	    // Reports against the page URL when known, else against the failing URL.
	    WVMonitor.reportNativeError((null == viewUrl ? failingUrl : viewUrl), description, errorCode);
        DebugToolsHelper.sendStatusMsg(mContext, failingUrl, DebugConstants.PageStatusEnum.ERROE.getValue(), errorCode+"|"+description, 0);
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
	    if (TaoLog.getLogStatus()) {
	        TaoLog.v(TAG, "shouldOverrideUrlLoading: " + url);
	    }
	    
	    // mailto: and tel: links skip the filter and go to an external app. All other URLs go to
	    // the filter or load in the view.
	    if(!url.startsWith("mailto:") && !url.startsWith("tel:"))
		{
			try {
			    // The filter's answer is returned as is. If it throws, the error is logged and the
			    // URL falls through to a normal in-view load.
			    if (null != filter) {
			        return filter.doFilter(url);
			    }
			} catch (Exception e) {
			    TaoLog.e(TAG, "shouldOverrideUrlLoading: doFilter error, "+e.getMessage());
			}

			// Records when this in-view navigation began. Filtered URLs return earlier and get no
			// timestamp.
			if (view instanceof HybridWebView) {
			    ((HybridWebView)view).setLoadTimestamp(System.currentTimeMillis());
			}
			
			// false lets the WebView load the URL itself.
			return false;
		}
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is required because mContext need not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}catch(ActivityNotFoundException e){
		    TaoLog.e(TAG, "shouldOverrideUrlLoading: ActivityNotFoundException, url="+url);
		}
		// true is returned even when no app can handle the link, so the WebView never tries to
		// load a mailto: or tel: URL.
		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    if (TaoLog.getLogStatus()) {
	        TaoLog.v(TAG, "Intercept Request start, " + url);
	    }
        // Any subresource ending in .manifest marks the current page as using appcache.
        if (!isAppcacheEnabled && url.endsWith(".manifest")) {
            isAppcacheEnabled = true;
        }
        
	    // Only URLs CacheManager accepts take the cache path. All others are counted as network
	    // and get default handling.
	    if (CacheManager.getInstance().isCacheEnabled(url)) {
	        WVStatUtil.updateCounter(WVStatUtil.KEY_COUNT, 1L);
	        DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_IN_CONTROL, 1L);
	        WrapFileInfo info = null;
	        if (enableTakeDownload) {
                info = wrapperResponse(view, url, currentUrl);
	        } else {
                info = doubleDownResponse(url, currentUrl);
	        }
	        // A non-null info becomes the response. A size of 0 counts as a network fetch, and a
	        // larger size counts as saved bytes. Example: size 2048 adds one from-cache hit and
	        // 2048 to saved flow.
	        if (null != info) {
	            WVStatUtil.updateCounter(WVStatUtil.KEY_CACHE_SIZE, info.size);
	            WVStatUtil.updateCounter(WVStatUtil.KEY_SIZE, info.size);
	            if (info.size > 0) {
	                DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_FROM_CACHE, 1L);
	                DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_SAVED_FLOW, info.size);
	            } else {
	                DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_FROM_NETWORK, 1L);
	            }
	            
	            return new WebResourceResponse(info.mimeType, info.encoding, info.inputStream);
	        }
	    }
        
	    // Reached when caching is off for the URL or the chosen strategy returned null. In either
	    // case the WebView fetches the URL normally.
	    DebugToolsHelper.putCacheCounter(DebugConstants.CACHE_FROM_NETWORK, 1L);
	    return super.shouldInterceptRequest(view, url);
	}
    
	/**
	 * Serves an unexpired cached copy directly. Otherwise it passes the stale or null entry to
	 * downloadResource and returns null, so this request goes to the network.
	 */
	private WrapFileInfo doubleDownResponse(String url, String currentUrl) {
	    WrapFileInfo cache = CacheManager.getInstance().getFromCache(url);
	    if (null != cache && !cache.isExpired()){
	        if (TaoLog.getLogStatus()) {
	            TaoLog.d(TAG, "Double download hit url. url: "+url);
	        }
	        return cache;
	    }

        if (TaoLog.getLogStatus()) {
            TaoLog.d(TAG, "Double download cache not exist or expired. url: "+url);
        }
        CacheManager.getInstance().downloadResource(url, cache, currentUrl);
        
        return null;
    }

    /**
     * HTML pages are always handed to downloadResource, and any cached copy, even an expired one,
     * is served at once. Other resources use an unexpired copy or, unless sdcardChanged, a
     * synchronous fetch on the view's handler.
     */
    private WrapFileInfo wrapperResponse(WebView view, String url, String currentUrl)
	{
	    WrapFileInfo cache = CacheManager.getInstance().getFromCache(url);
	    boolean isPage = WVUrlUtil.isHtml(url);
	    if (isPage) {
	        if (TaoLog.getLogStatus()) {
	            TaoLog.d(TAG, "Wrap response is html, check and update in background. url: "+url);
	        }
	        CacheManager.getInstance().downloadResource(url, cache, currentUrl);
	        if (null != cache) {
	            if (TaoLog.getLogStatus()) {
	                TaoLog.d(TAG, "Wrap response is html, hit cache. url: "+url);
	            }
                return cache;
	        }
	    } else {
	        if (null != cache && !cache.isExpired()) {
	            if (TaoLog.getLogStatus()) {
	                TaoLog.d(TAG, "Wrap response hit cache. url: "+url);
	            }
	            return cache;
	        }

	        if (TaoLog.getLogStatus()) {
	            TaoLog.d(TAG, "Wrap response cache not exist or expired, sync from network. url: "+url);
	        }
	        if (sdcardChanged) {
                return null;
            }
	        WrapFileInfo newInfo = CacheManager.getInstance().syncGetFromCache(url, cache, currentUrl, ((HybridWebView)view).getWVHandler());
	        // A result with an empty mimeType is not served, and null lets the WebView load the
	        // URL itself.
	        if (!TextUtils.isEmpty(newInfo.mimeType)) {
	            return newInfo;
	        }
	    }
	    
        return null;
    }

    @Override
	public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        if (TaoLog.getLogStatus() && error != null) {
	        TaoLog.w(TAG, "Receive ssl error: " + error.getPrimaryError());
	    }
		// A dialog needs an Activity context. Otherwise the default WebViewClient handling
		// applies.
		if (mContext instanceof Activity) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle("警告");
			dlg.setMessage("您访问的网址安全证书不受信任，已停止加载。");
			// OK, Cancel and back-dismiss all do the same thing: they cancel the load and send 402
			// to the view, so the page never proceeds past the certificate error.
			dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (null != handler){
						handler.cancel();
					}
					dialog.dismiss();
					((HybridWebView)view).onMessage(402, null);
				}
			});
			dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (null != handler){
						handler.cancel();
					}
					dialog.dismiss();
					((HybridWebView)view).onMessage(402, null);  
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (null != handler){
						handler.cancel();
					}
					dialog.dismiss();
					((HybridWebView)view).onMessage(402, null);  
				}
			});
			// show() would also create the dialog, so this separate create() call only builds it
			// early.
			dlg.create();
			dlg.show();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	public HybridWebViewClient(Context context)
	{
		mContext = context;
		// The SD card state is sampled only here, when the cache is configured for the SD card.
		if (CacheManager.getInstance().isSDCard() && !StorageMgr.checkSDCard()) {
            sdcardChanged = true;
        }
	}

	public UrlFilter getUrlFilter()
	{
		return filter;
	}

	public void setUrlFilter(UrlFilter f)
	{
		filter = f;
	}
	
	/**
	 * Defaults to true and is read on each intercepted request, so a change applies to the next
	 * one.
	 */
	public void enableTakeDownload(boolean enable){
		enableTakeDownload = enable;
	}
}
