package android.taobao.windvane.app;

import android.content.Context;
import android.taobao.windvane.file.FileManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * AppContainer用于每一个webApp的配置信息，与/WVAPP/目录下的根目录一一对应.
 */
public class AppContainer extends WebAppInfo {

    private String rootPath;

    private String appPath;

    private String indexUrl;

    private String localIndexFile;

    private String configPath;
    
    private String prefix;

    public AppContainer(Context context) {
        // The root is the WVApp folder obtained from FileManager for this context.
        File rootFile = FileManager.createFolder(context,
                                                 AppConfig.APP_ROOT_DIR);
        rootPath = rootFile.getAbsolutePath();
    }

    public AppContainer(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getAppPath() {
        if (appPath == null) {
            appPath = rootPath + File.separator + getHost();
        }
        return appPath;
    }

    /**
     * A path set here overrides the root/host default; AppStorage uses it to restore saved apps.
     */
    public void setAppPath(String path) {
        appPath = path;
    }

    public String getIndexUrl() {
        if (indexUrl == null) {
            indexUrl = getPrefix() + "/" + AppConfig.APP_INDEX_URL;
        }
        return indexUrl;
    }

    public String getLocalIndexFile() {
        if (localIndexFile == null) {
            localIndexFile = getAppPath() + "/" + AppConfig.APP_INDEX_URL;
        }
        return localIndexFile;
    }

    public String getConfigPath() {
        if (configPath == null) {
            configPath = getAppPath() + File.separator + AppConfig.APP_CONF_FILE;
        }
        return configPath;
    }
    
    public String getLocalFile(String url){
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        
        String localFile = url.replace(getPrefix(), getAppPath());
        return isInsideAppPath(localFile) ? localFile : null;
    }

    private boolean isInsideAppPath(String localFile) {
        try {
            String base = new File(getAppPath()).getCanonicalPath();
            String target = new File(localFile).getCanonicalPath();
            // Comparing against base plus a separator rejects sibling folders such as /r/a.com2
            // that share the text prefix.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // Paths that cannot be resolved count as outside.
            return false;
        }
    }

    private String getPrefix() {
        if (prefix == null) {
            if(isSec()){
                prefix = "https://" + getHost();
            }else{
                prefix = "http://" + getHost();
            }
        }
        return prefix;
    }

}
