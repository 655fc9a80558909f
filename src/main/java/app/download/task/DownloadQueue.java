/*
 * Schedules stored downloads so that at most three run at once. Tasks live in a ChunkDatabase with
 * integer statuses; queueTask, enqueue and restartTask mark or insert tasks and then call
 * fillTaskPool, which starts runners for status 95 and 90 tasks until three slots are used.
 * Running runners are tracked by id in tasksInProgress. A status listener, registered at
 * construction, frees slots when runners report, performs any pending restart and refills the
 * pool. Data URIs are kept out of the database and held in fileNames by id instead.
 */
package app.download.task;

import app.download.core.DownloadExecutors;
import app.download.db.ChunkDatabase;
import download.task.StatusCodes;
import download.listener.DownloadListener;
import app.download.listener.IntProgressListener;
import timber.log.Timber;
import app.download.util.UriUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only allow 3 tasks running at maximum.
 *
 */
public class DownloadQueue {
    /**
     * Holds URLs that were not saved to the database (data URIs), keyed by task id, so
     * fillTaskPool can restore them. Entries are dropped when a task reaches an informational
     * status.
     */
    public final LongStringCache fileNames;
    /**
     * Maps a task id to its running runner; its size is the number of occupied slots, which
     * fillTaskPool caps at three.
     */
    public final HashMap<Long, DownloadTask> tasksInProgress = new HashMap<>();
    /** Running tasks asked to restart; each restarts once its run reports that it ended. */
    public final Set<Long> restartsPending = new HashSet<>();
    public final TaskFactory taskFactory;
    public final DownloadExecutors executors;
    public final ChunkDatabase taskStore;
    public final DownloadListener statusDispatcher;

    public DownloadQueue(TaskFactory taskFactory, DownloadExecutors executors,
                         ChunkDatabase taskStore, DownloadListener statusDispatcher) {
        this.taskFactory = taskFactory;
        this.executors = executors;
        this.taskStore = taskStore;
        this.statusDispatcher = statusDispatcher;
        fileNames = new LongStringCache();
        registerStatusListener();
    }

    public boolean hasRunningTasks() {
        return !tasksInProgress.isEmpty();
    }

    public boolean hasRunnableTasks() {
        // Checks the store for tasks in either of the statuses that fillTaskPool picks up.
        return taskStore.hasTasksWithStatus(new int[]{90, 95});
    }

    /**
     * This also starts queued tasks. It returns true when at least one runner is in progress
     * afterwards.
     */
    public boolean hasPendingWork() {
        return fillTaskPool() > 0;
    }

    public final void registerStatusListener() {
        statusDispatcher.registerListener(new IntProgressListener() {
            @Override
            public void onProgressInt(download.task.DownloadTask task, int originalStatus, int newStatus) {
                Timber.tag("DownloadQueue").d("task: " + task.getName() + ", status: " + originalStatus + "->" + newStatus);
                // Status 95 (waiting for network) frees the slot without starting another task.
                // Stop, success and informational statuses free the slot and start queued work;
                // only completion (informational) also drops the cached URL.
                if (!StatusCodes.isInformationalOrSuccess(newStatus) && !StatusCodes.isCode80(newStatus)) {
                    if (newStatus == 95) {
                        tasksInProgress.remove(task.getId());
                    }
                } else {
                    // stop or completed: remove from progress
                    tasksInProgress.remove(task.getId());
                    if (StatusCodes.isInformational(newStatus)) {
                        fileNames.remove(task.getId());
                    }
                    // Removing from the set both tests and clears the flag, so a restart runs
                    // once. The slot is already free, so restartTask takes its not-running branch
                    // and requeues the task.
                    if (restartsPending.remove(task.getId())) {
                        restartTask(task.getId());
                    }
                    // Refills the freed slot; after a restart, queueTask may already have filled
                    // the pool, and this call then only returns the count.
                    fillTaskPool();
                }
            }
        });
    }

    /**
     * Waiting tasks that are not running are set to 80 in one batch update, then every running
     * runner is cancelled. This always returns true.
     */
    public boolean stopAll() {
        List<download.task.DownloadTask> tasks = taskStore.getAllTasks();
        List<download.task.DownloadTask> tasksToUpdate = new ArrayList<>();
        for (download.task.DownloadTask task : tasks) {
            if (tasksInProgress.containsKey(task.getId())) {
                // running tasks are cancelled below
                continue;
            }
            if (StatusCodes.isWaiting(task.getStatus())) {
                task.setStatus(80);
                tasksToUpdate.add(task);
            }
        }
        if (tasksToUpdate.size() > 0) {
            taskStore.updateTasks(tasksToUpdate);
        }
        // Clearing here frees all slots at once, without waiting for the cancelled runners to
        // report; their later removals in the listener find nothing. Pending restarts are dropped
        // along with them.
        if (!tasksInProgress.isEmpty()) {
            for (Map.Entry<Long, DownloadTask> entry : tasksInProgress.entrySet()) {
                entry.getValue().cancel();
            }
            tasksInProgress.clear();
            restartsPending.clear();
        }
        return true;
    }

    /**
     * Returns true when the task is deleted or was already absent. Chunk rows are deleted before
     * the task row.
     */
    public boolean removeTask(long taskId) {
        if (tasksInProgress.containsKey(taskId)) {
            if (!stopTask(taskId)) {
                return false;
            }
        }
        if (taskStore.getTask(taskId) == null) {
            return true; // already removed
        }
        taskStore.deleteChunks(taskId);
        taskStore.deleteTask(taskId);
        return true;
    }

    /**
     * For a running task only cancel is called, and the runner reports its own status change
     * through the listener. A task that is not running and not yet in a success or informational
     * status is set to 80 in the store, and the change is dispatched here.
     */
    public boolean stopTask(long taskId) {
        DownloadTask running = tasksInProgress.get(taskId);
        if (running != null) {
            running.cancel();
            return true;
        }
        download.task.DownloadTask task = taskStore.getTask(taskId);
        if (task != null && !StatusCodes.isInformationalOrSuccess(task.getStatus())) {
            int originalStatus = task.getStatus();
            task.setStatus(80);
            taskStore.updateTask(task);
            statusDispatcher.onStatusChanged(task, originalStatus, 80);
        }
        return true;
    }

    /**
     * For a task that is not running, this clears the saved ETag and flagBit2 and resets chunks to
     * 8. The next run therefore repeats the first-response probe in HttpDownloadTask2.call and
     * splits the file again.
     */
    public boolean restartTask(long taskId) {
        if (tasksInProgress.containsKey(taskId)) {
            if (!stopTask(taskId)) {
                return false;
            }
            // The run stops on its own thread and reports it later; the restart waits for that
            // report, so the chunks are not deleted while the run still writes them.
            restartsPending.add(taskId);
            return true;
        }
        download.task.DownloadTask task = taskStore.getTask(taskId);
        if (task == null) {
            return false;
        }
        // reset progress status
        task.setHeader("ETag", null);
        task.setFlagBit2(false);
        task.setChunks(8);
        // The task is requeued only when both the update and the chunk deletion succeed; otherwise
        // this returns false and the status is unchanged.
        if (taskStore.updateTask(task) && taskStore.deleteChunks(taskId)) {
            return queueTask(taskId);
        }
        return false;
    }

    /**
     * A task that is already running counts as queued. Other tasks move to 90 unless they are
     * already 90 or 95; those keep their status.
     */
    public boolean queueTask(long taskId) {
        DownloadTask running = tasksInProgress.get(taskId);
        if (running != null) {
            return true;
        }
        download.task.DownloadTask task = taskStore.getTask(taskId);
        if (task == null) {
            return false;
        }
        int originalStatus = task.getStatus();
        if (originalStatus != 90 && originalStatus != 95) {
            task.setStatus(90);
            taskStore.updateTask(task);
            statusDispatcher.onStatusChanged(task, originalStatus, 90);
        }
        fillTaskPool();
        return true;
    }

    /**
     * Returns the number of runners in progress after starting as many as fit, which is at most
     * three.
     */
    public final int fillTaskPool() {
        int current = tasksInProgress.size();
        if (current >= 3) {
            return current;
        }
        List<download.task.DownloadTask> tasks = taskStore.getTasksByStatus(new int[]{95, 90});
        // Orders lower status first, so 90 tasks come before 95 tasks, and newer createdAt first
        // within a status. Example: (90, t=5), (95, t=9), (90, t=7) sort as (90,7), (90,5),
        // (95,9).
        Collections.sort(tasks, new Comparator<download.task.DownloadTask>() {
            @Override
            public int compare(download.task.DownloadTask task1, download.task.DownloadTask task2) {
                if (task1.getStatus() != task2.getStatus()) {
                    return task1.getStatus() <= task2.getStatus() ? -1 : 1;
                }
                if (task1.getCreatedAt() != task2.getCreatedAt()) {
                    return task1.getCreatedAt() >= task2.getCreatedAt() ? -1 : 1;
                }
                return 0;
            }
        });
        for (download.task.DownloadTask task : tasks) {
            if (tasksInProgress.containsKey(task.getId())) {
                continue;
            }
            // A null URL marks a task whose URL was kept only in fileNames, so it is restored from
            // there.
            if (task.getUrl() == null) {
                task.setUrl(fileNames.get(task.getId()));
            }
            DownloadTask downloadTask = taskFactory.createTask(task);
            // The slot is taken before submit, so a status report from the worker thread finds the
            // entry to remove.
            tasksInProgress.put(task.getId(), downloadTask);
            executors.getExecutor().submit(downloadTask);
            ++current;
            if (current >= 3) {
                break; // max queue limit
            }
        }
        return current;
    }

    public DownloadTask createTaskFor(download.task.DownloadTask task) {
        return taskFactory.createTaskWithDefaultFactory(task);
    }

    /**
     * Returns the new id, or 0 when the insert fails. A data URI is inserted with a null URL; its
     * text is then cached by id and put back on the in-memory task, while the stored row keeps the
     * null.
     */
    public long enqueue(download.task.DownloadTask task) {
        String url = task.getUrl();
        if (UriUtil.isDataUri(url)) {
            // do not save data URIs
            task.setUrl(null);
        }
        long id = taskStore.insertTask(task);
        if (id <= 0) {
            // save failed, restore original URL
            task.setUrl(url);
            return 0;
        }
        task.setId(id);
        if (task.getUrl()==null && url!=null) {
            fileNames.put(id, url);
            task.setUrl(url);
        }
        fillTaskPool();
        return id;
    }
}
