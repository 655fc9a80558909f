/*
 * Forwards every broadcast whose action starts with this class's fully qualified name to
 * ReadAloudService, keeping the action and the string "id" extra. Actions with any other prefix,
 * and a null action, are ignored.
 */
package mark.via.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import mark.via.service.ReadAloudService;

import timber.log.Timber;

public class ReadAloudReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null || !action.startsWith(ReadAloudReceiver.class.getName())) {
            return;
        }

        Timber.d("receive action: %s", action);

        Intent i = new Intent(context.getApplicationContext(), ReadAloudService.class);
        i.setAction(action);
        i.putExtra("id",
                intent.getStringExtra("id"));
        // On API 26 and later this is startForegroundService, so the service must enter the
        // foreground soon; ReadAloudService.onCreate calls its notifier's startForeground for
        // that.
        ContextCompat.startForegroundService(context, i);
    }
}
