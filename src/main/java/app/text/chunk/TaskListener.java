/*
 * Receives each task the queue reports as changed.
 */
package app.text.chunk;

public interface TaskListener {
    void onTaskChanged(ReadAloudTask task);
}
