/*
 * Callback receiving a request's result and an integer token.
 */
package android.taobao.windvane.connect;

public interface HttpConnectListener<T> {

    public void onFinish(T data, int token);
}
