package download.engine.core;

import java.util.List;

import app.download.db.ChunkDatabase;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;
import app.download.task.DownloadQueue;
import download.listener.DownloadListener;
import download.task.DownloadTask;
import download.task.StatusCodes;

/**
 * The download engine as the app sees it: the stored tasks, the commands on them and the
 * listeners of their status (IntProgressListener) and progress (ProgressListener).
 */
public class DownloadManager {

    public final DownloadQueue queue;
    public final ChunkDatabase database;
    public final DownloadListener dispatcher;

    public DownloadManager(DownloadQueue queue, ChunkDatabase database, DownloadListener dispatcher) {
        this.queue = queue;
        this.database = database;
        this.dispatcher = dispatcher;
    }

    public void registerListener(IntProgressListener listener) {
        dispatcher.registerListener(listener);
    }

    public void unregisterListener(IntProgressListener listener) {
        dispatcher.unregisterListener(listener);
    }

    /**
     * DownloadListener.onTaskRemoved binds a progress listener (and onTaskAdded unbinds it).
     */
    public void registerObserver(ProgressListener listener) {
        dispatcher.onTaskRemoved(listener);
    }

    public void unregisterObserver(ProgressListener listener) {
        dispatcher.onTaskAdded(listener);
    }

    /**
     * Read from the database, so every stored task is listed whatever its state.
     */
    public List<DownloadTask> getAll() {
        return database.getAllTasks();
    }

    /**
     * Saves a new task and starts it if a slot is free; returns its id, or 0 when it was not saved.
     */
    public long insert(DownloadTask task) {
        return queue.enqueue(task);
    }

    /**
     * Writes straight to the database; the queue is not involved.
     */
    public boolean update(DownloadTask task) {
        return database.updateTask(task);
    }

    /**
     * Stops the task if it runs and removes it with its chunks; the file is left alone.
     */
    public boolean delete(long id) {
        return queue.removeTask(id);
    }

    public boolean pause(long id) {
        return queue.stopTask(id);
    }

    /**
     * Same path resumeAll uses for each task; the queue decides whether it starts now or waits for
     * a slot.
     */
    public boolean resume(long id) {
        return queue.queueTask(id);
    }

    public boolean redownload(long id) {
        return queue.restartTask(id);
    }

    public boolean pauseAll() {
        return queue.stopAll();
    }

    /**
     * Queues every paused task and every task waiting for the network.
     */
    public boolean resumeAll() {
        for (DownloadTask task : database.getTasksByStatus(new int[]{StatusCodes.STATUS_ON_QUEUE, StatusCodes.STATUS_WAITING})) {
            // Each task is queued separately and the per-task results are ignored, so this always
            // returns true.
            queue.queueTask(task.getId());
        }
        return true;
    }

    /**
     * Starts queued tasks while slots are free, and tells whether any task runs.
     */
    public boolean hasTasks() {
        return queue.hasPendingWork();
    }
}
