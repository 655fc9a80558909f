/*
 * Sends download control commands to DownloadService as intents with a fixed action string: pause
 * all, plus pause, resume and redownload for a single download. The single-download commands carry
 * the download id as a long in the "id" extra; pause all carries no extra. Every command goes
 * through sendCommand, so a refused service start is logged and dropped rather than thrown to the
 * caller.
 */
package app.download;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import mark.via.service.DownloadService;
import timber.log.Timber;

public class DownloadCommands {

    public static void pauseAllDownloads(Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.PAUSE_ALL");
        sendCommand(context, intent);
    }

    /**
     * The receiving side reads the id back from the "id" extra as a long.
     */
    public static void pauseDownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.PAUSE");
        intent.putExtra("id", id);
        sendCommand(context, intent);
    }

    public static void redownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.REDOWNLOAD");
        intent.putExtra("id", id);
        sendCommand(context, intent);
    }

    public static void resumeDownload(Context context, long id) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction("mark.via.receiver.DownloadReceiver.RESUME");
        intent.putExtra("id", id);
        sendCommand(context, intent);
    }

    public static void sendCommand(Context context, Intent intent) {
        try {
            // ContextCompat starts the service with startForegroundService on Android O and above
            // and with plain startService below O.
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            // Android throws IllegalStateException when it refuses to start the service. The
            // command is then lost, with only a debug log.
            Timber.d(e);
        }
    }
}
