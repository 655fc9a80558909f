/*
 * Foreground service that applies download commands sent by DownloadReceiver to the shared
 * DownloadManager and turns the manager's progress and state callbacks into notification updates.
 * onCreate registers the service with the manager, creates notification channels, enters the
 * foreground and then marks the service ready. onStartCommand dispatches on the intent action, and
 * both it and the state callback stop the service through stopDownloadService, which defers the
 * stop until the service is ready. Every path through onStartCommand returns START_STICKY.
 */
package mark.via.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.download.DownloadHelper;
import app.download.DownloadNotifier;

import androidx.core.app.NotificationCompat;

import download.engine.core.DownloadEngine;
import download.engine.core.DownloadManager;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;
import download.task.DownloadTask;
import download.task.StatusCodes;

import java.util.ArrayList;
import java.util.List;

import mark.via.Trampoline;
import mark.viz.gp.R;

import timber.log.Timber;

public class DownloadService extends Service implements IntProgressListener, ProgressListener {

    /**
     * Null until onCreate runs; onStartCommand checks it before dispatching.
     */
    public DownloadManager downloadManager;
    public DownloadNotifier taskNotifier;
    /**
     * ready and pendingActions together hold back stop requests until onCreate has finished; see
     * runWhenReady and markReady.
     */
    public boolean ready;

    public List<Runnable> pendingActions;

    /**
     * FLAG_IMMUTABLE exists from API 23 and is added there; from API 31 a PendingIntent must
     * declare whether it is mutable.
     */
    public static final int PENDING_INTENT_FLAGS = Build.VERSION.SDK_INT >= 23
            ? PendingIntent.FLAG_UPDATE_CURRENT |
            PendingIntent.FLAG_IMMUTABLE
            : PendingIntent.FLAG_UPDATE_CURRENT;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadManager = DownloadEngine.getManager(this);

        // The service registers both as a progress listener and as a state observer because it
        // implements both interfaces; both are undone in onDestroy.
        downloadManager.registerListener(this);
        downloadManager.registerObserver(this);

        taskNotifier = DownloadNotifier.getInstance(this);
        taskNotifier.createNotificationChannels();

        // The foreground notification is posted before any command is handled.
        showForegroundNotification();

        // Any stop that was queued before this point, for example by a callback that arrived right
        // after registration, runs here.
        markReady();
    }

    @Override
    public void onDestroy() {
        Timber.d("on destroy");
        downloadManager.unregisterListener(this);
        downloadManager.unregisterObserver(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A START_STICKY service restarted by the system receives a null intent, which is ignored
        // here.
        String action = intent == null ? null : intent.getAction();

        if (action == null || downloadManager == null) {
            return START_STICKY;
        }

        switch (action) {
            case "mark.via.receiver.DownloadReceiver.REDOWNLOAD": {
                long taskId = intent.getLongExtra("id", 0);
                // Ids of 0 or less, including a missing extra, are ignored.
                if (taskId > 0) {
                    downloadManager.redownload(taskId);
                }
                return START_STICKY;
            }
            case "mark.via.receiver.DownloadReceiver.PAUSE":
            case "mark.via.receiver.DownloadReceiver.RESUME": {
                long taskId = intent.getLongExtra("id", 0);
                if (taskId <= 0) {
                    return START_STICKY;
                }
                boolean pause = "mark.via.receiver.DownloadReceiver.PAUSE".equals(action);
                Timber.d("pause task %d: %s", taskId, pause);
                boolean succeeded = pause ? downloadManager.pause(taskId) : downloadManager.resume(taskId);
                // Only a successful pause with no tasks left falls through to stop the service;
                // for example, pausing the only running task gives pause true, succeeded true and
                // hasTasks false, so it stops. Resumes and failed pauses keep it running.
                if (!pause || !succeeded || downloadManager.hasTasks()) {
                    return START_STICKY;
                }
                break;
            }
            case "mark.via.receiver.DownloadReceiver.RESUME_ALL": {
                // If resumeAll fails the switch breaks and the service stops, as the PAUSE_ALL
                // branch below does when pauseAll fails.
                if (!downloadManager.resumeAll()) {
                    break;
                }
                return START_STICKY;
            }
            case "mark.via.receiver.DownloadReceiver.PAUSE_ALL": {
                if (!downloadManager.pauseAll()) {
                    break;
                }
                return START_STICKY;
            }
            // Unknown actions leave the service running.
            default:
                return START_STICKY;
        }

        // Reached only from the cases that break out of the switch above.
        stopDownloadService();

        return START_STICKY;
    }

    @Override
    public void onProgress(DownloadTask task, long fileSize, long totalWritten) {
        updateTaskNotification(task);
    }

    @Override
    public void onProgressInt(DownloadTask task, int currentState, int newState) {
        Timber.d("task state changed, task: %s, state: %d -> %d",
                task.getName(), currentState, newState);
        updateTaskNotification(task);
        // For new states matched by these StatusCodes checks, the task is passed to
        // DownloadHelper.logDownloadFailure and the service stops once the manager reports no
        // tasks.
        if (StatusCodes.isInformationalOrSuccess(newState) ||
                StatusCodes.isCode80(newState) ||
                StatusCodes.isCode95(newState)) {
            DownloadHelper.logDownloadFailure(task);
            Timber.d("still has tasks in queue: %s", downloadManager.hasTasks());
            if (!downloadManager.hasTasks()) {
                Timber.d("stop self");
                stopDownloadService();
            }
        }
    }

    /**
     * Runs the action now if markReady has run, otherwise appends it to a list created on first
     * use. There is no locking around the flag or the list.
     */
    public final void runWhenReady(Runnable runnable) {
        if (ready) {
            runnable.run();
        } else {
            if (pendingActions == null) {
                pendingActions = new ArrayList<>();
            }
            pendingActions.add(runnable);
        }
    }

    /**
     * Queued actions run in the order they were added; the list is then dropped, so later calls to
     * runWhenReady run directly.
     */
    public final void markReady() {
        ready = true;
        if (pendingActions == null) {
            return;
        }
        for (Runnable runnable : pendingActions) {
            runnable.run();
        }
        pendingActions.clear();
        pendingActions = null;
    }

    public final void showForegroundNotification() {
        // Tapping the notification opens Trampoline in a fresh task with the "mark.via.DOWNLOADER"
        // action.
        Intent showApp = new Intent(this, Trampoline.class);
        showApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showApp.setAction("mark.via.DOWNLOADER");

        PendingIntent piShowApp = PendingIntent.getActivity(this, 0, showApp,
                PENDING_INTENT_FLAGS);
        // On API 26 and later the notification is shown only if a channel with this id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(),
                "mark.via.FORGROUND")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(piShowApp)
                .setContentTitle(getString(R.string.str006a))
                .setContentText(getString(R.string.str006b))
                .setSilent(true);

        // Notification.CATEGORY_PROGRESS was added in API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory(Notification.CATEGORY_PROGRESS);
        }

        // The foreground notification uses id 1.
        startForeground(1, builder.build());
    }

    public final void stopDownloadService() {
        Timber.d("stop download service");
        // The stop is deferred through runWhenReady, so it cannot run before onCreate has
        // finished.
        runWhenReady(this::stopForegroundAndSelf);
    }

    private void stopForegroundAndSelf() {
        try {
            // stopForeground(true) also removes the notification; if it throws, stopSelf is
            // skipped and the error is only logged.
            stopForeground(true);
            stopSelf();
        } catch (Exception e) {
            Timber.w(e);
        }
    }

    public final void updateTaskNotification(DownloadTask task) {
        // The manager callbacks are registered before taskNotifier is set in onCreate, so a
        // callback arriving in between finds it null and is skipped.
        if (taskNotifier == null) {
            return;
        }
        taskNotifier.updateNotification(task);
    }
}
