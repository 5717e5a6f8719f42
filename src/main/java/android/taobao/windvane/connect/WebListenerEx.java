/*
 * The same callback as WebListener, with a LockObject passed in as well.
 */
package android.taobao.windvane.connect;

import android.taobao.windvane.thread.LockObject;

import java.util.Map;

public interface WebListenerEx {

    public void callback(byte[] data, Map<String, String> header, int token, LockObject lock);
}
