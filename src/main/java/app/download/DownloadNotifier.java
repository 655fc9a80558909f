/*
 * Builds and posts one notification per download from a DownloadTask, through a process-wide
 * singleton. updateNotification buckets the task status, keeps a NotificationState per download id
 * in activeNotifications, and always posts on a new download or a changed bucket. Repeat updates
 * within one bucket are limited to one a second. cancelNotification drops that state and removes
 * the notification. The notification id and both PendingIntent request codes come from one 32-bit
 * fold of the download id. On Android O and above, posts use the "mark.via.DOWNLOAD" channel, so
 * createNotificationChannels must have run first or the notification is not shown.
 */
package app.download;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import download.task.DownloadTask;
import download.task.StatusCodes;

import app.util2.IntentUtils;
import app.util2.SizeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mark.via.Trampoline;
import mark.via.receiver.DownloadReceiver;
import mark.viz.gp.R;
import timber.log.Timber;

public class DownloadNotifier {
    /**
     * FLAG_IMMUTABLE exists only from API 23, so it is added only there. FLAG_UPDATE_CURRENT makes
     * a repeat request with the same request code replace the extras of the existing
     * PendingIntent.
     */
    public static final int pendingIntentFlags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile DownloadNotifier instance;
    public final Context appContext;
    /**
     * Keyed by download id. Entries are added by updateNotification and removed only by
     * cancelNotification.
     */
    public final HashMap<Long, NotificationState> activeNotifications;

    public final NotificationManagerCompat notifier;

    public DownloadNotifier(Context context) {
        // Holds the application context, so an Activity passed in is not kept alive by the
        // singleton.
        appContext = context.getApplicationContext();

        notifier = NotificationManagerCompat.from(appContext);

        activeNotifications = new HashMap<>();
    }

    /**
     * Only the context of the first call is used. Later calls return the same instance and ignore
     * their argument.
     */
    public static DownloadNotifier getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier(context);
                }
            }
        }
        return instance;
    }

    public final String formatErrorMessage(Context context, String message) {
        // A null or empty message gives the generic error text. Otherwise the message is inserted
        // into a formatted string.
        if (message == null || message.isEmpty()) {
            return context.getString(R.string.str0110);
        }
        return context.getString(R.string.str0111, message);
    }

    /**
     * Uses seconds, then whole minutes, then whole hours, truncating each step. Example:
     * 10,000,000 total, 4,000,000 done, speed 50,000 per second gives 120 s, which is over 60, so
     * 120/60 = 2 minutes. Beyond 12 hours it falls back to the same text as an unknown total or
     * speed.
     */
    public final String formatRemainingTime(Context context, DownloadTask task) {
        if (task.getTotalSize() <= 0L || task.getSpeed() <= 0L) {
            return context.getString(R.string.str010f);
        }
        //The remaining seconds of download
        int v = (int) ((task.getTotalSize() - task.getDownloadedSize()) / task.getSpeed());
        if (v <= 60) {
            return context.getResources().getQuantityString(R.plurals.plurals0005, v, v);
        }

        v = v / 60; //minutes
        if (v <= 120) {
            return context.getResources().getQuantityString(R.plurals.plurals0003, v, v);
        }

        v = v / 60; //hours
        if (v <= 12) {
            return context.getResources().getQuantityString(R.plurals.plurals0001, v, v);
        }

        return context.getString(R.string.str010f);
    }

    public final String formatSize(long bytes) {
        return SizeFormatter.format(bytes);
    }

    /**
     * Buckets the raw status so updateNotification can tell a state change from progress within
     * one state. Checks run in this order, so the first matching predicate wins, and 0 means none
     * matched.
     */
    public final int classifyStatus(int status) {
        if (StatusCodes.isInformational(status)) {
            return 1;
        } else if (StatusCodes.isSuccess(status)) {
            return 2;
        } else if (StatusCodes.isCode95(status)) {
            return 3;
        } else if (StatusCodes.isWaiting(status)) {
            return 4;
        } else if (StatusCodes.isCode80(status)) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Cancels the notification shown for the given download, if there is one.
     */
    public void cancelNotification(long id) {
        // A null result means this id was never shown or is already cancelled, so there is nothing
        // to cancel.
        final NotificationState state = activeNotifications.remove(id);
        if (state == null) {
            return;
        }

        Timber.d("cancel notification: %d", id);
        // Uses the same folded id that notify used.
        notifier.cancel(state.getIdHash());
    }

    /**
     * Creates the low-importance notification channels on Android O and above.
     */
    public void createNotificationChannels() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // general
        final String generalGroup = appContext.getString(R.string.str02da);
        // The group is created before the channels so the download channel can join it.
        NotificationChannelGroup channelGroup = new NotificationChannelGroup("mark.via.GENERAL_GROUP", generalGroup);
        notifier.createNotificationChannelGroup(channelGroup);

        notifier.deleteNotificationChannel("mark.via.DOWNLOAD_FORGROUND");
        List<NotificationChannel> notificationChannels = new ArrayList<>();
        // Both channels use low importance, so they make no sound. Recreating an existing channel
        // only refreshes its name, so calling this more than once is harmless.
        NotificationChannel channel = new NotificationChannel("mark.via.FORGROUND",
                appContext.getString(R.string.str022a),
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        notificationChannels.add(channel);
        channel = new NotificationChannel("mark.via.DOWNLOAD",
                appContext.getString(R.string.str0229),
                NotificationManager.IMPORTANCE_LOW);
        channel.setGroup("mark.via.GENERAL_GROUP");
        notificationChannels.add(channel);
        notifier.createNotificationChannels(notificationChannels);

    }

    /**
     * Renders one of two layouts: a completed or failed notification with a fixed message, or a
     * progress notification with a size, speed or state text, a progress bar and a pause or resume
     * action.
     */
    public void updateNotification(final DownloadTask task) {
        NotificationState state = activeNotifications.get(task.getId());
        int status = classifyStatus(task.getStatus());
        boolean normalUpdate = true;
        // A first sighting or a changed bucket always posts, skipping the one-second limit below.
        if (state == null || status != state.getStatus()) {
            normalUpdate = false;
        }
        long current = SystemClock.elapsedRealtime();
        // an unchanged status is shown at most once a second
        if (normalUpdate && current - state.getLastUpdateTime() < 1000L) {
            return;
        }

        if (state == null) {
            state = new NotificationState(task.getId());
            activeNotifications.put(task.getId(), state);
        }

        state.setStatus(status);
        // Restarts the one-second window from this post.
        state.setLastUpdateTime(SystemClock.elapsedRealtime());

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(appContext, "mark.via.DOWNLOAD");

        // The start time is fixed when the state is created, so the shown time stays the same
        // across updates.
        builder.setWhen(state.getStartTime());

        // These flags come from the raw status, not the bucket. The first two drive ongoing and
        // auto-cancel, and the last two pick the terminal layout.
        int downloadStatus = task.getStatus();
        boolean isPending = StatusCodes.isWaiting(downloadStatus);
        boolean isPause = StatusCodes.isCode95(downloadStatus);
        boolean isStop = StatusCodes.isCode80(downloadStatus);
        boolean isSuccess = StatusCodes.isInformational(downloadStatus);
        boolean isError = StatusCodes.isSuccess(downloadStatus);

        builder.setContentTitle(task.getName());

        // Only a waiting, unpaused download cannot be swiped away. Every other state clears when
        // tapped.
        builder.setOngoing(isPending && !isPause);
        builder.setAutoCancel(!isPending || isPause);

        String content;
        if (isSuccess || isError) {
            content = isSuccess ? appContext.getString(R.string.str010e) : formatErrorMessage(appContext, task.getMessage());
            builder.setContentText(content);
            builder.setSmallIcon(isSuccess ? android.R.drawable.stat_sys_download_done : R.drawable.draw0094);
            builder.setCategory(isSuccess ? "status" : "err");
        } else {
            String downloadedSize;
            String totalSize;

            // An unknown total shows only the downloaded size. A known total shows both sizes.
            if (task.getTotalSize() <= 0L) {
                downloadedSize = appContext.getString(R.string.str011c, formatSize(task.getDownloadedSize()));
            } else {
                downloadedSize = appContext.getString(R.string.str011b, formatSize(task.getDownloadedSize()), formatSize(task.getTotalSize()));
            }

            if (isStop) {
                totalSize = appContext.getString(R.string.str0121);
                content = appContext.getString(R.string.str011f, downloadedSize, totalSize);
            } else if (isPause) {
                totalSize = appContext.getString(R.string.str0122);
                content = appContext.getString(R.string.str011f, downloadedSize, totalSize);
            } else {
                String speed;
                // A zero or negative speed shows a placeholder instead of a rate.
                if (task.getSpeed() <= 0L) {
                    speed = appContext.getString(R.string.str0120);
                } else {
                    speed = formatSize(task.getSpeed()) + "/s";
                }

                // Remaining time is shown only when the total is known. formatRemainingTime still
                // falls back when the speed is zero.
                if (task.getTotalSize() > 0L) {
                    String remainingTime = formatRemainingTime(appContext, task);
                    content = appContext.getString(R.string.str011e, downloadedSize, speed, remainingTime);
                } else {
                    content = appContext.getString(R.string.str011d, downloadedSize, speed);
                }
            }

            builder.setContentText(content);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));
            // Float division keeps the fraction. Example: 2,500 of 10,000 gives 0.25 × 100 = 25,
            // where integer division would give 0.
            if (task.getTotalSize() > 0L) {
                int progress = (int) ((task.getDownloadedSize() / (float) task.getTotalSize()) * 100F);
                builder.setProgress(100, progress, false);
            } else {
                //indeterminate
                builder.setProgress(100, 50, true);
            }
            // The small icon and category follow the same waiting-and-unpaused test as the ongoing
            // flag.
            builder.setSmallIcon(isPending && !isPause ? android.R.drawable.stat_sys_download : R.drawable.draw0095);
            builder.setCategory(isPending && !isPause ? "progress" : "status");

            // show action
            Intent pi = new Intent(appContext, DownloadReceiver.class);
            // While the download is waiting the button pauses it. In any other state it resumes.
            pi.setAction(isPending ? "mark.via.receiver.DownloadReceiver.PAUSE" : "mark.via.receiver.DownloadReceiver.RESUME");
            pi.putExtra("id", task.getId());
            // The request code is the download's, so each download keeps its own PendingIntent.
            PendingIntent actionIntent = PendingIntent.getBroadcast(appContext, state.getIdHash(), pi, pendingIntentFlags);
            // The pause drawable shows while waiting, matching the action chosen above.
            int s = R.drawable.draw0096;
            if (isPending) {
                s = R.drawable.draw0095;
            }
            String play = appContext.getString(isPending ? R.string.str010c : R.string.str010d);
            builder.addAction(new NotificationCompat.Action.Builder(s, play, actionIntent).build());
        }

        Intent intent;
        // Tapping a completed download opens its file. Any other state opens Trampoline in a fresh
        // task with the DOWNLOADER action.
        if (isSuccess) {
            intent = IntentUtils.buildOpenFileIntent(task);
        } else {
            //Trampoline
            intent = new Intent(appContext, Trampoline.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction("mark.via.DOWNLOADER");
        }
        // This reuses the broadcast's request code without clashing, because activity and
        // broadcast PendingIntents are matched separately.
        PendingIntent pt = PendingIntent.getActivity(appContext, state.getIdHash(), intent, pendingIntentFlags);
        builder.setContentIntent(pt);

        if (isSuccess || isError) {
            // On completion or failure the old notification is removed first, so the final one is
            // posted anew rather than updating the progress one in place.
            notifier.cancel(state.getIdHash());
        }

        notifier.notify(state.getIdHash(), builder.build());
    }

    /**
     * Per-download record used for throttling and change detection. startTime is wall-clock time
     * for the displayed time, and lastUpdateTime is elapsedRealtime, which deep sleep and clock
     * changes do not affect.
     */
    public static class NotificationState {
        public final long downloadId;
        public final int idHash;
        public long startTime;
        public long lastUpdateTime;
        /**
         * Stays 0 until updateNotification sets it right after creation.
         */
        public int status;

        public NotificationState(long id) {
            this.downloadId = id;
            this.idHash = hashId(id);
            this.startTime = System.currentTimeMillis();
            this.lastUpdateTime = SystemClock.elapsedRealtime();
        }

        /**
         * Folds the 64-bit id into an int the same way Long.hashCode does, by XOR-ing the high and
         * low halves. Example: 7 gives 7, and -1 gives 0.
         */
        public final int hashId(long id) {
            return (int) (id ^ (id >>> 32));
        }

        public long getStartTime() {
            return startTime;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public int getIdHash() {
            return idHash;
        }

        public int getStatus() {
            return status;
        }

        public void setLastUpdateTime(long lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
