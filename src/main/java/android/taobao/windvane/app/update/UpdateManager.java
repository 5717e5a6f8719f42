/*
 * Checks for a newer package for one app and downloads it in two network rounds. checkUpdate runs
 * a ConfigDownloader with token 6. callback parses that reply, and if the app is not installed or
 * compareVer ranks the local version lower, it posts a message to a main-looper Handler.
 * handleMessage then either reports the new info to the UpdateListener (onlyCheck) or calls
 * update, which downloads the zip with token 7. callback writes that zip to a cache file and
 * passes it to ContainerManager.install in mode 1.
 */
package android.taobao.windvane.app.update;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.windvane.app.AppContainer;
import android.taobao.windvane.app.ContainerManager;
import android.taobao.windvane.app.WebAppInfo;
import android.taobao.windvane.connect.WebListener;
import android.taobao.windvane.connect.api.ApiResponse;
import android.taobao.windvane.connect.api.ApiUrlManager;
import android.taobao.windvane.file.FileManager;
import android.taobao.windvane.thread.WVThreadPool;
import android.taobao.windvane.util.CommonUtils;
import android.taobao.windvane.util.TaoLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 容器中app的升级类，负责网络连接，获取应用新的zip包
 * app：本地的旧的模块信息
 *
 */
public class UpdateManager implements WebListener, Handler.Callback {
	private static final String TAG = "UpdateManager";
	private Application mContext;
	private UpdateListener mListener;
	private WebAppInfo app;
	private Handler mHandler;
    private static final int WHAT_CALL_LISTENER = 1;
    private static final int WHAT_DO_UPDATE = 2;
    private boolean onlyCheck;
	
	public UpdateManager(Context context) {
		 mContext = (Application)context.getApplicationContext();
		 // Bound to the main looper, so handleMessage and the listener run on the main thread
		 // whichever pool thread posts.
		 mHandler = new Handler(Looper.getMainLooper(), this);
	}

	/**
	 * 联网并检查更新
	 * @param app
	 * @param onlyCheck
	 * @param listener
	 */
	public void checkUpdate(WebAppInfo app, boolean onlyCheck, UpdateListener listener){
		// A null app does nothing, and the listener is never called.
		if (app == null) return;
		
		// These are stored before the task starts because callback reads onlyCheck from the pool
		// thread.
		this.app = app;
		this.mListener = listener;
		this.onlyCheck = onlyCheck;
		// Token 6 marks a config check.
		WVThreadPool.getInstance().execute(new ConfigDownloader(ApiUrlManager.getAppUrl(app), this, 6));
	}

	/**
	 * 更新指定url，网络连接作为回调接口，进行下载，解压
	 * @param updateUrl
	 */
	public void update(String updateUrl){
		if (TaoLog.getLogStatus()) {
			TaoLog.d(TAG, "update: updateUrl=" + updateUrl);
		}
		
		// Token 7 marks a package download; this can also be called directly, without checkUpdate.
		WVThreadPool.getInstance().execute(new ConfigDownloader(updateUrl, this, 7));
	}
	
	@Override
	public void callback(byte[] data, Map<String, String> header, int token) {
		// An empty or failed response ends here, and the listener is not told.
		if (data == null || data.length == 0) {
			TaoLog.w(TAG, "callback: update fail data is null. ");
			return;
		}
		
		if (token == 6) {
			// 检查更新回调
			String content = null;
			try {
				// If decoding fails, content stays null and parse returns null.
				content = new String(data, "utf-8");
				if (TaoLog.getLogStatus()) {
					TaoLog.d(TAG, "callback: update check. content=" + content + ";token=" + token);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			WebAppInfo webapp = null;
			try {
				webapp = parse(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (webapp != null) {
				// When the installed version for the same host is equal or newer, no message is
				// posted.
				AppContainer app = ContainerManager.getInstance().getApps().get(webapp.getHost());
				if (app == null || CommonUtils.compareVer(app.getVersion(), webapp.getVersion()) < 0) {
					Message msg = Message.obtain();
					if(onlyCheck){
						msg.what = WHAT_CALL_LISTENER;
						msg.obj = webapp;
					}else{
						msg.what = WHAT_DO_UPDATE;
						// Only the download URL is passed; update then runs on the main thread and
						// starts a second pool task.
						msg.obj = webapp.getDownloadUrl();
					}
					mHandler.sendMessage(msg);
				}
			}
		}else if(token == 7){
			if (TaoLog.getLogStatus()) {
				TaoLog.d(TAG, "callback: update do. token=" + token);
			}
			
			// 升级下载下来的是新的离线包格式
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			// The file is named by the current time in milliseconds and placed in the cache
			// directory.
			File tmpFile = new File(mContext.getCacheDir().getAbsolutePath() + File.separator + System.currentTimeMillis() + ".zip");
			// copy文件
			FileManager.copyFile(bis, tmpFile);
			// 解压和存储操作
			ContainerManager.getInstance().install(tmpFile, 1);
			// 删除文件
			tmpFile.delete();
		}
		
	}
	
	/**
	 * Builds the app via getConf from the data object of a successful API response. Null content
	 * or an unsuccessful response gives null, and missing required keys throw to callback.
	 */
	private AppContainer parse(String content) throws JSONException {
		if (content == null) return null;
		
		JSONObject json = null;
		ApiResponse response = new ApiResponse();
		if (response.parseJsonResult(content).success) {
			json = response.data;
		}
		
		if (json != null) {
			return ContainerManager.getInstance().getConf(json.toString());
		}
		return null;
	}

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_CALL_LISTENER:
                if(mListener != null) {
                    // Passes the local app info and the newer remote info.
                    mListener.onUpdate(app, (WebAppInfo)msg.obj);
                }
                return true;
            case WHAT_DO_UPDATE:
                update((String)msg.obj);
                return true;
            default:
                return false;
        }
    }
    
}
