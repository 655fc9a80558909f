package app.text.chunk;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import mark.via.service.ReadAloudService;

/**
 * Envía comandos al servicio de lectura en voz alta.
 */
public class ReadAloudCommands {

    /** Envía un comando para pausar la reproducción. */
    public static void sendPause(Context context, String id) {
        Intent intent = new Intent(context, ReadAloudService.class);
        intent.setAction("mark.via.receiver.ReadAloudReceiver.PAUSE");
        // The id extra is left out when it is null.
        if(id != null) intent.putExtra("id", id);
        ContextCompat.startForegroundService(context, intent);
    }

    /** Envía un comando para comenzar la reproducción. */
    public static void sendPlay(Context context, String id) {
        // Nothing is sent without an id, since PLAY needs one.
        if(id == null || id.isEmpty()) return;

        Intent intent = new Intent(context, ReadAloudService.class);
        intent.setAction("mark.via.receiver.ReadAloudReceiver.PLAY");
        intent.putExtra("id", id);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Envía un comando para comenzar la reproducción en un índice determinado.
     *
     * @param id el id de la tarea para reproducir.
     * @param idx el índice en la tarea para comenzar la reproducción.
     */
    public static void sendPlayAt(Context context, String id, int idx) {
        if(id == null || id.isEmpty()) return;
        Intent intent = new Intent(context, ReadAloudService.class);

        intent.setAction("mark.via.receiver.ReadAloudReceiver.PLAY");
        intent.putExtra("id", id);
        // Uses the same PLAY action as sendPlay. Only the index extra distinguishes them.
        intent.putExtra("index", idx);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Sends STOP without an id.
     */
    public static void sendStop(Context context) {
        Intent intent = new Intent(context, ReadAloudService.class);
        intent.setAction("mark.via.receiver.ReadAloudReceiver.STOP");
        ContextCompat.startForegroundService(context, intent);
    }
}
