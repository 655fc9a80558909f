package app.text.chunk;

import java.util.List;

import app.util2.TextToSpeechHelper;

/**
 * Interfaz utilizada para gestionar tareas de lectura en voz alta.
 */
public interface ReadAloudQueue {

    /** @return Una copia de la lista de tareas en la cola. */
    List<ReadAloudTask> getTasks();

    /** Borra la cola y detiene cualquier elemento en reproducción. */
    boolean clear();

    /**
     * Adds a task or replaces the queued one. Returns its id, or null if the task or its id is
     * null or empty.
     */
    String enqueue(ReadAloudTask task);

    /**
     * A null listener removes all listeners.
     */
    void removeListener(TaskListener listener);

    /** @return El motor de voz para síntesis de texto a voz. */
    TextToSpeechHelper getEngine();

    /** @return El primer elemento de la cola de reproducción. */
    ReadAloudTask getFirst();

    /**
     * Detiene la reproducción.
     * Si se indica el id de una tarea que no se está reproduciendo, no hace nada.
     */
    boolean stopPlaying(String id);

    /** Obtiene una tarea en la cola o null si no se encuentra. */
    ReadAloudTask getTask(String id);

    /**
     * Null listeners are ignored. Adding the same listener twice registers it twice.
     */
    void addListener(TaskListener listener);

    /** Comienza la reproducción de una tarea en cola identificada por este id. */
    boolean play(String id);
}
