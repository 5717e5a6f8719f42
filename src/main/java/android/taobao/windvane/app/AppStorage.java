/*
 * Persists installed app records in SharedPreferences. Each app's fields go into a file named
 * after its host, and the separate WVAppList file maps each host to a status int. putApp writes
 * the fields, then marks the host valid. removeApp clears the fields, then marks it invalid.
 * getAllApp rebuilds containers, through getApp, only for hosts marked valid. A host stays in the
 * list, even when invalid, until gRemove deletes its key.
 */
package android.taobao.windvane.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.taobao.windvane.util.TaoLog;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppStorage {

    /**
     * Name of the list file. Every other preferences file used here is named by a host.
     */
    private static final String SP_APP_LIST_KEY = "WVAppList";
    
    // for getStatus
    private static final int STATUS_VALID   = 1;
    /**
     * Valid means the host's fields are saved, invalid means removeApp cleared them, and none is
     * the default for a host never listed.
     */
    private static final int STATUS_INVALID = -1;
    private static final int STATUS_NONE    = 0;
    
    private Application context;

    public AppStorage(Application context) {
        this.context = context;
    }

    public void putApp(AppContainer info) {
        // Null info or an empty host is ignored and nothing is written.
        if (info == null) {
            return;
        }

        String host = info.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }
        SharedPreferences mPreferences = context.getSharedPreferences(host,
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("name", info.getName());
        editor.putString("host", info.getHost());
        editor.putString("version", info.getVersion());
        editor.putInt("seqId", info.getSeqId());
        editor.putString("osv", info.getOsv());
        editor.putString("downloadurl", info.getDownloadUrl());
        editor.putString("time", info.getTime());
        editor.putString("appPath", info.getAppPath());
        // commit writes synchronously, so the fields are stored before the host is marked valid.
        editor.commit();
        
        gPut(host, STATUS_VALID);
    }

    public AppContainer getApp(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        SharedPreferences mPreferences = context.getSharedPreferences(host,
                                                                      Context.MODE_PRIVATE);
        // appPath is restored below from the saved value. A missing value sets null, so getAppPath
        // falls back to root/host.
        AppContainer item = new AppContainer(context);
        // An unknown host still yields a container with null fields and seqId 0. A stored value of
        // another type throws ClassCastException and the whole record becomes null.
        try {
            item.setName(mPreferences.getString("name", null));
            item.setHost(mPreferences.getString("host", null));
            item.setVersion(mPreferences.getString("version", null));
            item.setSeqId(mPreferences.getInt("seqId", 0));
            item.setOsv(mPreferences.getString("osv", null));
            item.setDownloadUrl(mPreferences.getString("downloadurl", null));
            item.setTime(mPreferences.getString("time", null));
            item.setAppPath(mPreferences.getString("appPath", null));
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
        return item;
    }

    public void removeApp(String host) {        
        if (TextUtils.isEmpty(host)) {
            return;
        }

        SharedPreferences mPreferences = context.getSharedPreferences(host,
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        // The fields are wiped but the host stays in the list as invalid, so gGetStatus can tell
        // removed (-1) from never installed (0).
        editor.clear();
        editor.commit();
        
        gPut(host, STATUS_INVALID);
    }

    public Map<String, AppContainer> getAllApp() {
        SharedPreferences mPreferences = context.getSharedPreferences(SP_APP_LIST_KEY,
                                                                      Context.MODE_PRIVATE);
        Map<String, ?> sp = null;
        try {
            sp = mPreferences.getAll();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            TaoLog.e("ConfigStorage",
                           "getAllApp: NullPointerException: " + e.getMessage());
        }
        // Null only when getAll threw.
        if (sp == null) {
            return null;
        }
        Map<String, AppContainer> ret = new HashMap<String, AppContainer>();
        AppContainer item = null;
        Set<? extends Map.Entry<String, ?>> set = sp.entrySet();
        for (Map.Entry<String, ?> entry : set) {
            // Only hosts with status 1 are loaded, and the result is keyed by the host stored in
            // each record.
            if (((Integer)(entry.getValue()) == STATUS_VALID)) {
                item = getApp(entry.getKey());
                if (item != null) {
                    ret.put(item.getHost(), item);
                }
            }
        }
        return ret;
    }

    /**
     * 保存应用状态到应用列表
     */
    public void gPut(String key, int value) {
        // Empty keys are skipped, here and in the two list methods below.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences mPreferences = context.getSharedPreferences(SP_APP_LIST_KEY,
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 从应用列表中删除该应用
     */
    public void gRemove(String key){
        if (TextUtils.isEmpty(key)) {
            return;
        }

        SharedPreferences mPreferences = context.getSharedPreferences(SP_APP_LIST_KEY,
                                                                      Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        // Unlike removeApp, this deletes the list entry itself, so the status reads as none again.
        editor.remove(key);
        editor.commit();
    }

    /**
     * 获取该应用的可用性状态
     */
    public int gGetStatus(String key) {
        if (TextUtils.isEmpty(key)) {
            return STATUS_NONE;
        }
        SharedPreferences mPreferences = context.getSharedPreferences(SP_APP_LIST_KEY,
                                                                      Context.MODE_PRIVATE);
        // Unknown hosts read as STATUS_NONE (0).
        return mPreferences.getInt(key, STATUS_NONE);
    }
}
