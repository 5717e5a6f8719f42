/*
 * Keeps the registry of locally installed offline app packages, keyed by host, and installs,
 * removes, updates and selects them. init must run first: it loads the stored apps into appMap,
 * then copies each bundled asset zip into the cache directory and installs it in mode 1. install
 * reads the config entry from a zip, parses it with getConf and validates it with check. It then
 * decides by mode and version, and replaces the old copy on disk, in appMap and in AppStorage.
 * update hands off to UpdateManager, whose download callback comes back to install; register and
 * unregister set or clear the current container that getContainer returns.
 */
package android.taobao.windvane.app;

import android.app.Application;
import android.content.Context;
import android.taobao.windvane.app.update.UpdateListener;
import android.taobao.windvane.app.update.UpdateManager;
import android.taobao.windvane.file.FileAccesser;
import android.taobao.windvane.file.FileManager;
import android.taobao.windvane.util.CommonUtils;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整体容器管理类
 */
public class ContainerManager {
	private static final String TAG = "ContainerManager";
	private Application context;// 主应用
	private AppStorage appStorage;// 本地数据存储
	/**
	 * Replaced wholesale by init with the stored apps. install and uninstall keep it in step with
	 * AppStorage, and UpdateManager reads it through getApps to compare versions.
	 */
	private Map<String, AppContainer> appMap = new HashMap<String, AppContainer>();// 本地所有的app数据

	private static ContainerManager instance;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized ContainerManager getInstance(){
		if (instance == null) {
			instance = new ContainerManager();
		}
		return instance;
	}
	
	private ContainerManager(){}
	
	/**
	 * The current app chosen by register; it stays null until register finds a match, and only
	 * unregister with the same host clears it.
	 */
	private AppContainer container;
	public AppContainer getContainer() {
		return container;
	}

	/**
	 * Must run before install, uninstall or update, because they use the context and appStorage
	 * set here. The cast throws if getApplicationContext does not return an Application.
	 */
	public synchronized void init(Context context) {
		this.context = (Application) context.getApplicationContext();
		this.appStorage = new AppStorage(this.context);
		// Assigns the map returned by storage instead of merging into the existing one.
		this.appMap = this.appStorage.getAllApp();
		
		// 安装assets/wvapp中内置的离线包
		checkPackage();
	}

	private void checkPackage() {
		String[] apps = null;
		try {
			// If listing fails, apps stays null and nothing is installed.
			apps = context.getAssets().list(AppConfig.ASSETS_DIR);
		} catch (IOException e) {
			TaoLog.e(TAG, "checkPackage:  getAssets zip file error.");
		}
		if (apps == null) return;

		for (String zipfname: apps) {
			// Each asset is copied to a cache file of the same name, because install needs a File
			// to open as a ZipFile.
			File zFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + zipfname);
			InputStream in = null;
			try {
				in = context.getAssets().open(AppConfig.ASSETS_DIR + File.separator + zipfname);
				FileManager.copyFile(in, zFile);
			} catch (IOException e) {
				TaoLog.e(TAG, "checkPackage:  copy zip file error. filename=" + zipfname);
			}finally{
				try {
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Runs even after a copy error; install returns false if the file is missing or cannot
			// be read as a zip.
			install(zFile, 1);
			// The temporary copy is deleted whether or not install succeeded.
			zFile.delete();
		}
	}

	/**
	 * 从json字符串中解析出AppContainer对象
	 */
	public AppContainer getConf(String conf) throws JSONException {
		if (conf == null) return null;
		JSONObject json = new JSONObject(conf);
		AppContainer webapp = new AppContainer(context);
		// seqId, name, version, osv and downloadurl are required, and a missing key throws
		// JSONException; host and time are optional.
		webapp.setSeqId(json.getInt("seqId"));
		webapp.setName(json.getString("name"));
		webapp.setVersion(json.getString("version"));
		String host = json.optString("host", "");
		if (host.startsWith("http://")) {
		    host = host.substring(7);
		} else if (host.startsWith("https://")) {
		    host = host.substring(8);
		}
		webapp.setHost(host);
		webapp.setOsv(json.getString("osv"));
		webapp.setDownloadUrl(json.getString("downloadurl"));
		webapp.setTime(json.optString("time"));
		return webapp;
	}

	/**
	 * 获取所有在本地管理的app对象
	 */
	public Map<String, AppContainer> getApps() {
		// Returns the live map itself, so callers see later installs and removals.
		return appMap;
	}

	/**
	 * 检查appinfo参数的合法性
	 * 1.不能为null
	 * 2.WebAppInfo类中的name，host，version属性不能为空
	 * 3.host用作安装目录名，不能含有路径分隔符或..
	 * @param appInfo
	 * @return
	 */
	private boolean check(WebAppInfo appInfo) {
		if (appInfo == null) return false;
		if (TextUtils.isEmpty(appInfo.getName())) return false;
		if (TextUtils.isEmpty(appInfo.getHost())) return false;
		if (appInfo.getHost().contains(File.separator) || appInfo.getHost().contains("..")) return false;
		if (TextUtils.isEmpty(appInfo.getVersion())) return false;
		return true;
	}
	
	/**
	 * 安装
	 *
	 * @param zFile 下载的压缩文件，一般都是安装在缓存目录
	 * @param mode 0：强制安装；1：本地没有或版本更低时安装
	 * @return 是否安装成功
	 */
	public boolean install(File zFile, int mode) {
		if (zFile == null || !zFile.exists()) return false;

		String info;
		InputStream is = null;
		ByteArrayOutputStream bos = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zFile);
			ZipEntry entry = zipFile.getEntry(AppConfig.APP_CONF_FILE);
			// The early return still runs the finally block, which closes the zip.
			if (entry == null) return false;
			is = zipFile.getInputStream(entry);
			// The whole config entry is read into memory, 2 KB at a time, and decoded as UTF-8.
			bos = new ByteArrayOutputStream();
			int len = 0;
			byte[] buffer = new byte[2 * 1024];
			if (is != null) {
				while ((len = is.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, len);
				}
			}
			info = new String(bos.toByteArray(), "utf-8");
		} catch (IOException e) {
			TaoLog.e(TAG, "install:  read zip file error.");
			return false;
		} finally {
			try {
				if (is != null) is.close();
				if (bos != null) bos.close();
				if (zipFile != null) zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			AppContainer zipCont = getConf(info);
			// check also rejects the null that getConf returns.
			if (!check(zipCont)) return false;

			boolean install = false;
			// Any mode other than 0 or 1 leaves install false, so nothing is installed.
			if (mode == 0) {
				install = true;
			} else if (mode == 1) {
				AppContainer oldCont = appMap.get(zipCont.getHost());
				if (oldCont == null) { // 新安装
					install = true;
				} else { // 更新判断
					// Example: if compareVer ranks the local version lower (negative result), the
					// package installs; if equal or higher, install returns false.
					int comp = CommonUtils.compareVer(oldCont.getVersion(), zipCont.getVersion());
					if (comp < 0) {
						// 比当前解压的版本高
						install = true;
					}
				}
			}

			if (install) {
				// The old files and storage entry are removed first, so the unzip does not mix
				// with files from the previous version.
				uninstall(zipCont.getHost());
				FileManager.unzip(zFile.getAbsolutePath(), zipCont.getAppPath());
				appMap.put(zipCont.getHost(), zipCont);
				appStorage.putApp(zipCont);
				return true;
			}
		} catch (JSONException e) {
			// A malformed or incomplete config falls through to return false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除本地App
	 *
	 * @param host
	 */
	public void uninstall(String host) {
		// Storage removal still runs when host was not in appMap.
		AppContainer app = appMap.remove(host);
		if (app != null) FileAccesser.deleteFile(app.getAppPath());
		appStorage.removeApp(host);
	}

	/**
	 * 更新指定的app，网络连接作为回调接口，进行下载，解压
	 * @param app 为null且本地只有一个app时更新该app
	 * @param onlyCheck 只检查更新，不下载
	 * @param listener
	 */
	public void update(WebAppInfo app, boolean onlyCheck, UpdateListener listener){

		// With a null app and exactly one installed app, that app is used. Otherwise app stays
		// null, and checkUpdate returns without doing anything.
		if (app == null) {
			if (appMap != null && appMap.size() == 1) {
				for (Map.Entry<String, AppContainer> entry : appMap.entrySet()) {
					app = entry.getValue();
					break;
				}
			}
		}

		// A new UpdateManager is created for each call, so each update keeps its own listener and
		// onlyCheck state.
		UpdateManager updater = new UpdateManager(this.context.getApplicationContext());
		updater.checkUpdate(app, onlyCheck, listener);
	}
	
	
	/**
	 * 进行App注册
	 * @param host
	 * @return
	 */
	public boolean register(String host){
		// 当前只有一个APP的情况
		if (TextUtils.isEmpty(host) && appMap.size() == 1) {
			// An empty host with exactly one app selects that app; the loop returns on its first
			// entry.
			Set<Map.Entry<String, AppContainer>> set = appMap.entrySet();
			for (Map.Entry<String, AppContainer> entry : set) {
				container = entry.getValue();
				return true;
			}
		}
		// Otherwise it does an exact host lookup and returns false when nothing is stored under
		// that key.
		AppContainer app = appMap.get(host);
		if (app != null) {
			container = app;
			return true;
		}
		return false;
	}
	
	/**
	 * APP取消注册
	 * @param host
	 */
	public void unregister(String host){
		// Only clears the selection when it belongs to this host; a different host leaves it
		// unchanged.
		if (container != null && container.getHost().equals(host)) {
			container = null;
		}
	}
}
