/* Stand-in for AdFoxDataLoader of the Rambler AdFox SDK (an outside ad service, served by no registry).
 * It contacts nobody: every load answers onNoBanner() on the main thread, and the tracking pixels are
 * not sent. */
package ru.rambler.common.ad.adfox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;

public class AdFoxDataLoader {

    public static void init(Context context) {
    }

    /**
     * The answer is posted, so it comes after this method has returned the task.
     */
    public static XmlLoadingTask loadAdFoxData(URI xmlUri, AdFoxDataCallback callback, int timeout, boolean wifiOnly) {
        XmlLoadingTask task = new XmlLoadingTask(callback);
        new Handler(Looper.getMainLooper()).post(task);
        return task;
    }

    public static void loadControlPixel(URI uri, boolean wifiOnly) {
    }

    public static void loadCloseControl(URI uri, boolean wifiOnly) {
    }

    public interface AdFoxDataCallback {

        void onDataReceived(AdFoxData data);

        void onDataFailed(Throwable th);

        void onNoBanner();
    }

    public static class XmlLoadingTask implements Runnable {

        private final AdFoxDataCallback callback;
        private boolean cancelled;

        XmlLoadingTask(AdFoxDataCallback callback) {
            this.callback = callback;
        }

        /**
         * A cancelled task does not call back.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
        }

        @Override
        public void run() {
            if (!cancelled) {
                callback.onNoBanner();
            }
        }
    }
}
