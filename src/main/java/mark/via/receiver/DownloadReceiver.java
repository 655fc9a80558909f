/*
 * Forwards download control broadcasts to DownloadService by starting it with the same action. The
 * per-task actions PAUSE, RESUME and REDOWNLOAD also copy the long "id" extra; RESUME_ALL and
 * PAUSE_ALL carry no extra; any other action is ignored. A failure to start the service is logged
 * and the broadcast is dropped.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mark.via.service.DownloadService;

import timber.log.Timber;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Timber.d("receive action: %s", action);

        if ("mark.via.receiver.DownloadReceiver.PAUSE".equals(action) ||
                "mark.via.receiver.DownloadReceiver.RESUME".equals(action) ||
                "mark.via.receiver.DownloadReceiver.REDOWNLOAD".equals(action)) {
            Intent downloadService = new Intent(context.getApplicationContext(),
                    DownloadService.class);
            downloadService.setAction(action);
            // A missing extra yields 0, which DownloadService ignores because it acts only on ids
            // above 0.
            long taskId = intent.getLongExtra("id", 0);
            downloadService.putExtra("id", taskId);
            try {
                // startService can throw, for example an IllegalStateException when the system
                // does not allow a background service start; catching it keeps the broadcast from
                // crashing the process.
                context.startService(downloadService);
            } catch (Exception e) {
                Timber.d(e);
            }
        } else if ("mark.via.receiver.DownloadReceiver.RESUME_ALL".equals(action)
                || "mark.via.receiver.DownloadReceiver.PAUSE_ALL".equals(action)) {
            Intent downloadService = new Intent(context.getApplicationContext(),
                    DownloadService.class);
            downloadService.setAction(action);
            try {
                context.startService(downloadService);
            } catch (Exception e) {
                Timber.d(e);
            }
        }
    }

}
