/*
 * Builds the read-aloud notification for a task: its title, the page address, a tap target and one
 * play-or-pause button. startForeground and show both post the result under ID 2, so a later show
 * replaces the notification the service put in the foreground. The constructor swaps the old
 * channel for the one the builder names.
 */
package app.text.chunk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.browser.url.UrlUtils;

import java.util.Collections;
import java.util.UUID;

import mark.via.Trampoline;
import mark.via.receiver.ReadAloudReceiver;
import mark.viz.gp.R;

public class ReadAloudNotifier {
    /**
     * FLAG_IMMUTABLE exists only from API 23. UPDATE_CURRENT makes each rebuild overwrite the
     * extras of the existing PendingIntent, since every request code here is 0.
     */
    public static final int PENDING_FLAGS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
            PendingIntent.FLAG_UPDATE_CURRENT;

    public final Context context;
    public final NotificationManager notificationManager;

    public ReadAloudNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the old channel is deleted and the low-importance channel used by the
            // builder is created; creating an existing channel again does no harm.
            notificationManager.deleteNotificationChannel("mark.via.CHANNEL.READ_ALOUD");
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "mark.via.CHANNEL.READ_ALOUD2", context.getString(R.string.str0283),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    public final Notification buildNotification(ReadAloudTask task) {
        // Without a task, a placeholder with a random id, about:blank and no sentences is shown,
        // so it always reads as not playing.
        if(task == null) {
            task = new ReadAloudTask(UUID.randomUUID().toString(),
                    "about:blank", context.getString(R.string.str03d0), Collections.emptyList(), 0);
        }
        final boolean isPlaying = task.isPlaying();

        // The notification is ongoing only while playing, so it can be swiped away when paused.
        // The two category strings are the standard progress and status categories.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(context, "mark.via.CHANNEL.READ_ALOUD2")
                .setSmallIcon(R.drawable.draw0097)
                .setContentTitle(task.getTitle())
                .setContentText(UrlUtils.INSTANCE.stripWwwPrefix(task.getUrl()))
                .setCategory(isPlaying ?
                        "progress" :
                        "status")
                .setOngoing(isPlaying);

        final Intent contentIntent = new Intent(context, Trampoline.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent.setAction("mark.via.READ_ALOUD");

        b.setContentIntent(PendingIntent.getActivity(context,0, contentIntent, PENDING_FLAGS));

        final Intent readAloudIntent = new Intent(context, ReadAloudReceiver.class);
        // The button broadcasts the opposite of the current state along with the task id, and its
        // icon and label follow the same flag.
        readAloudIntent.setAction(isPlaying ?
                "mark.via.receiver.ReadAloudReceiver.PAUSE" :
                "mark.via.receiver.ReadAloudReceiver.PLAY");
        readAloudIntent.putExtra("id", task.getId());
        PendingIntent readAloudPendingIntent =
                PendingIntent.getBroadcast(context, 0, readAloudIntent, PENDING_FLAGS);

        final int icon = isPlaying ? R.drawable.draw0095 : R.drawable.draw0096;
        final String title = context.getString(
                isPlaying ? R.string.str010c : R.string.str010d);

        b.addAction(new NotificationCompat.Action.Builder(icon, title, readAloudPendingIntent)
                .build());

        return b.build();
    }

    public void startForeground(Service service, ReadAloudTask task) {
        service.startForeground(2,
                buildNotification(task));
    }

    public void show(ReadAloudTask task) {
        notificationManager.notify(2,
                buildNotification(task));
    }
}
