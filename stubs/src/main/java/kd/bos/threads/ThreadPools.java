/* Stand-in of the kd.bos platform: runs work on a background thread. */
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
