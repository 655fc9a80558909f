/*
 * Foreground service that applies read-aloud commands from ReadAloudReceiver to the shared
 * ReadAloudQueue, keeps a notification in step with task changes and stops itself when a task
 * finishes, playback is paused or the queue is stopped. From API 23 it also sends a pause command
 * whenever an audio device is removed. As in DownloadService, stops are deferred through
 * runWhenReady until onCreate has called markReady.
 */
package mark.via.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import app.text.chunk.ReadAloudCommands;
import app.text.chunk.ReadAloudManager;
import app.text.chunk.ReadAloudNotifier;
import app.text.chunk.ReadAloudQueue;
import app.text.chunk.ReadAloudTask;
import app.text.chunk.TaskListener;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ReadAloudService extends Service implements TaskListener {

    public ReadAloudQueue playQueue;
    public ReadAloudNotifier notifier;
    public AudioManager audioManager;

    public boolean ready;
    public List<Runnable> pendingActions;
    /**
     * Stays null below API 23 or when no AudioManager is available, and onDestroy then has nothing
     * to unregister.
     */
    public AudioDeviceCallback audioDeviceCallback = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notifier = new ReadAloudNotifier(this);

        playQueue = ReadAloudManager.getInstance(this);
        // Queue changes arrive in onTaskChanged until the listener is removed in onDestroy.
        playQueue.addListener(this);

        audioManager = ContextCompat.getSystemService(this, AudioManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            // Removing any audio device, for example unplugging headphones, sends a pause command
            // with a null id.
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    ReadAloudCommands.sendPause(getApplicationContext(), null);
                }
            };
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }

        // The foreground notification starts from the queue's first task before any command is
        // processed.
        showNotification(playQueue.getFirst());

        markReady();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && audioManager != null) {
            if (audioDeviceCallback != null) {
                audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
            }
        }
        playQueue.removeListener(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A sticky restart delivers a null intent, which is ignored along with a null action or a
        // missing queue.
        String action = intent == null ? null : intent.getAction();
        if (action == null || playQueue == null) {
            return START_STICKY;
        }

        Timber.d("action: %s", action);
        switch (action) {
            case "mark.via.receiver.ReadAloudReceiver.PLAY": {
                String id = intent.getStringExtra("id");
                ReadAloudTask task = playQueue.getTask(id);
                if (task != null) {
                    // -9999 marks a missing "index" extra. An explicit index seeks to that
                    // position; without one, a finished task restarts from 0, so "play" after the
                    // end starts over.
                    int index = intent.getIntExtra("index", -9999);
                    if (index != -9999) {
                        task.setCurrentIndex(index);
                    } else if (task.isFinished()) {
                        task.setCurrentIndex(0);
                    }
                    // A task that is still finished after the seek is not played; when play
                    // succeeds, handleUtteranceEnd refreshes the notification and stops the
                    // service if the task has finished.
                    if (!task.isFinished() && playQueue.play(task.getId())) {
                        handleUtteranceEnd(task);
                    }
                }
                break;
            }
            case "mark.via.receiver.ReadAloudReceiver.PAUSE": {
                String id = intent.getStringExtra("id");
                // The service stops, with its notification detached and left visible, only when
                // the queue reports that playback was stopped.
                if (playQueue.stopPlaying(id)) {
                    stopPlaybackService(false);
                }
                break;
            }
            case "mark.via.receiver.ReadAloudReceiver.STOP": {
                // STOP empties the queue and removes the notification; other actions are ignored.
                playQueue.clear();
                stopPlaybackService(true);
                break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onTaskChanged(ReadAloudTask task) {
        // Every task change refreshes the notification, and a finished task stops the service.
        handleUtteranceEnd(task);
    }

    /**
     * The notification is shown before the finished check, so the final state is posted even
     * though the service then stops.
     */
    public final void handleUtteranceEnd(ReadAloudTask task) {
        notifier.show(task);
        if (task.isFinished()) {
            stopPlaybackService(true);
        }
    }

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

    public final void stopPlaybackService(boolean removeNotification) {
        // The stop is deferred through runWhenReady, so it never runs before onCreate has
        // finished.
        runWhenReady(() -> stopReadAloud(removeNotification));
    }

    public final void showNotification(ReadAloudTask task) {
        notifier.startForeground(this, task);
    }

    private void stopReadAloud(boolean removeNotification) {
        Timber.d("stop service: %s", removeNotification);
        // 1 removes the foreground notification, 2 detaches it
        int mode = removeNotification
                ? 1
                : 2;
        // If stopForeground throws, stopSelf is skipped and the error is only logged.
        try {
            ServiceCompat.stopForeground(this, mode);
            stopSelf();
        } catch (Exception e) {
            Timber.w(e);
        }
    }
}
