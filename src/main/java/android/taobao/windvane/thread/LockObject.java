/*
 * One-shot latch: lnotify sets a flag that lwait loops on, so a waiter returns as soon as the flag
 * is set.
 */
package android.taobao.windvane.thread;

/**
 * 等待异步数据的锁。先于lwait的lnotify不会丢失。
 */
public class LockObject {

    /**
     * 0：数据已准备好；-1：下载失败
     */
    public int result = 0;

    /**
     * Never cleared, so after one lnotify every later lwait returns at once.
     */
    private boolean notified = false;

    public synchronized void lwait() {
        while (!notified) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early even though the flag is still unset.
                return;
            }
        }
    }

    public synchronized void lnotify() {
        notified = true;
        notifyAll();
    }
}
