/*
 * Passes each long-valued progress callback on to every registered listener. The queue is created
 * lazily by addListener and dropped back to null once it becomes empty, so null stands for no
 * listeners.
 */
package app.download.listener;

import java.util.concurrent.ConcurrentLinkedQueue;

import download.task.DownloadTask;

public class CompositeProgressListener implements ProgressListener {

    public ConcurrentLinkedQueue<ProgressListener> listeners = null;

    @Override
    public void onProgress(DownloadTask task, long progress, long max){
        // The queue is copied to a local first, so a concurrent removal that nulls the field
        // cannot break the loop.
        ConcurrentLinkedQueue<ProgressListener> listeners = this.listeners;
        if (listeners == null){
            return;
        }

        for (ProgressListener progressListener : listeners) {
            progressListener.onProgress(task, progress, max);
        }
    }

    public void addListener(ProgressListener listener) {
        if (listener == null){
            return;
        }

        if (listeners == null){
            listeners = new ConcurrentLinkedQueue<>();
        }

        // Duplicates, judged by equals, are ignored, so each listener is notified once per update.
        if (listeners.contains(listener)){
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(ProgressListener listener){
        if (listener == null){
            return;
        }

        ConcurrentLinkedQueue<ProgressListener> listeners = this.listeners;

        if (listeners == null){
            return;
        }

        // The queue is dropped only when this call actually removed something and left the queue
        // empty.
        if (listeners.remove(listener) && this.listeners.size() == 0){
            this.listeners = null;
        }
    }
}
