package app.text.chunk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import app.util2.TextToSpeechHelper;
import inject.AppComponent2;

/**
 * Un gestor de cola de lectura en voz alta.
 * <p>
 * Esta clase implementa la interfaz {@link ReadAloudQueue}.
 * La lista de elementos en la cola de esta clase siempre tiene un tamaño máximo de 1.
 * Por lo tanto, el elemento actual en la cola de esta clase es el primer y único elemento.
 */
public class ReadAloudManager implements ReadAloudQueue {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile ReadAloudManager instance;

    public final TextToSpeechHelper engine;
    public final List<ReadAloudTask> tasks = new ArrayList<>();
    public       List<TaskListener>  listeners = null;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param context El contexto utilizado para crear una instancia de {@link TextToSpeechHelper}.
     */
    public ReadAloudManager(Context context) {
        engine = new TextToSpeechHelper(context);
        // Speaks at the rate last chosen on the read-aloud dialog's speed bar.
        engine.setSpeechRate(AppComponent2.getReaderSettings().getLineSpacing());
    }

    /**
     * Obtiene la instancia de esta clase en modo singleton.
     *
     * @param context El contexto utilizado para crear la instancia.
     * @return La instancia actual de esta clase.
     */
    public static ReadAloudManager getInstance(Context context) {
        if(instance == null) {
            synchronized(ReadAloudManager.class) {
                if(instance == null) {
                    // The application context is used so the singleton does not keep an Activity
                    // alive.
                    instance = new ReadAloudManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the main thread only, through notifyListenersAsync.
     */
    private void notifyListeners(ReadAloudTask task) {
        for(final TaskListener l : listeners) {
            l.onTaskChanged(task);
        }
    }

    /**
     * Called by the engine when a sentence ends. It advances to the next sentence and speaks it.
     * Past the last sentence getSentence returns null, so the task is marked as not playing.
     */
    private void retry(ReadAloudTask task) {
        task.setCurrentIndex(task.getCurrentIndex() + 1);
        speak(task);
    }

    @Override
    public List<ReadAloudTask> getTasks() {
        // Returns a copy, so callers can iterate it while the queue is changed by enqueue or
        // clear.
        return new ArrayList<>(tasks);
    }

    @Override
    public boolean clear() {
        // An empty queue returns true without stopping the engine.
        if(tasks.isEmpty()) return true;
        engine.stop();
        tasks.clear();
        return true;
    }

    @Override
    public String enqueue(ReadAloudTask task) {
        if(task == null || task.getId() == null || task.getId().isEmpty()) {
            return null;
        }
        // indexOfId returns -1 for an id that is not queued.
        final int idx = indexOfId(task.getId());
        if(idx > 0) {
            tasks.set(idx, task);
        } else {
            // Any other task replaces the whole queue, so it never holds more than one task. The
            // engine is not stopped here.
            tasks.clear();
            tasks.add(task);
        }
        // Returns the task id, or null when the task was rejected for a null or empty id.
        return task.getId();
    }

    @Override
    public void removeListener(TaskListener listener) {
        if(listeners == null) return;
        // A null listener removes every listener.
        boolean clear = true;

        // Sin oyente se eliminan todos; si no, solo cuando se quitó el último.
        if(listener != null) {
            // If the listener was not registered, remove returns false and the list is kept.
            clear = listeners.remove(listener) && listeners.isEmpty();
        }
        // The list is set back to null, so notifyListenersAsync posts nothing until a listener is
        // added again.
        if(clear) {
            listeners.clear();
            listeners = null;
        }
    }

    @Override
    public TextToSpeechHelper getEngine() {
        return engine;
    }

    @Override
    public ReadAloudTask getFirst() {
        if(tasks.isEmpty()) return null;
        return tasks.get(0);
    }

    @Override
    public boolean stopPlaying(String id) {
        // A null id stops unconditionally. An id that is not in the queue also stops.
        if(id != null) {
            final ReadAloudTask  task = getTask(id);
            // A known task that is not playing returns false and leaves the engine untouched.
            if(task != null && !task.isPlaying()) return false;
        }
        engine.stop();

        ReadAloudTask notified = null;

        // Every playing flag is cleared, but listeners are notified only for the first task found.
        // The result tells whether anything was playing.
        for(final ReadAloudTask t : tasks) {
            if(!t.isPlaying()) continue;
            t.setPlaying(false);

            if(notified == null) {
                notified = t;
                notifyListenersAsync(t);
            }
        }
        return notified != null;
    }

    @Override
    public ReadAloudTask getTask(String id) {
        final int idx = indexOfId(id);
        return idx >= 0 ? tasks.get(idx) : null;
    }

    @Override
    public void addListener(TaskListener listener) {
        if(listener == null) return;
        if(listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    @Override
    public boolean play(String id) {

        final ReadAloudTask task = getTask(id);

        // A missing or finished task stops all playback, so listeners see the stopped state.
        if(task == null || task.isFinished()) {
            stopPlaying(null);
            return false;
        }

        // Clears the other flags so only the task passed to speak can be marked as playing.
        for(final ReadAloudTask t : tasks) {
            t.setPlaying(false);
        }
        speak(task);

        return true;
    }

    public final void notifyListenersAsync(ReadAloudTask task) {
        if(listeners == null) return;
        // Listeners run on the main looper, so they can update views directly.
        handler.post(() -> notifyListeners(task));
    }

    public final int indexOfId(String id) {
        // Null or empty ids never match, even if a task has such an id.
        if(id == null || id.isEmpty()) return -1;
        final int c = tasks.size();
        for(int i=0;i<c;i++) {
            if(id.equals(tasks.get(i).getId())) return i;
        }
        return -1;
    }

    public final void speak(ReadAloudTask task) {
        final String sentence = task.getSentence(task.getCurrentIndex());

        // The task is playing only if its current index has a sentence and the engine accepted it.
        // The callback continues with the next sentence.
        task.setPlaying(sentence != null && engine.speak(sentence, () -> retry(task)));

        notifyListenersAsync(task);
    }
}
