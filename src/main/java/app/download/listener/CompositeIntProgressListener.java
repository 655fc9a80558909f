/*
 * Passes each int progress callback on to every registered listener, in the order they were added.
 * The queue is created on the first add and set back to null when the last listener is removed, so
 * a null field means there are no listeners.
 */
package app.download.listener;

import java.util.concurrent.ConcurrentLinkedQueue;

import download.task.DownloadTask;

public class CompositeIntProgressListener implements IntProgressListener {

    public ConcurrentLinkedQueue<IntProgressListener> listeners = null;

    @Override
    public void onProgressInt(DownloadTask task, int progress, int max){
        // The field is read once, so the loop keeps iterating the same queue even if a removal
        // nulls the field in the meantime.
        ConcurrentLinkedQueue<IntProgressListener> listeners = this.listeners;
        if (listeners == null){
            return;
        }

        // Iterating a ConcurrentLinkedQueue does not throw if listeners are added or removed
        // during dispatch.
        for (IntProgressListener progressListener : listeners) {
            progressListener.onProgressInt(task, progress, max);
        }
    }

    public void addListener(IntProgressListener listener) {
        if (listener == null){
            return;
        }

        if (listeners == null){
            listeners = new ConcurrentLinkedQueue<>();
        }

        // contains compares with equals, so a listener equal to one already present is not added a
        // second time.
        if (listeners.contains(listener)){
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(IntProgressListener listener){
        if (listener == null){
            return;
        }

        ConcurrentLinkedQueue<IntProgressListener> listeners = this.listeners;

        if (listeners == null){
            return;
        }

        if (listeners.remove(listener) && this.listeners.size() == 0){
            this.listeners = null;
        }
    }
}
