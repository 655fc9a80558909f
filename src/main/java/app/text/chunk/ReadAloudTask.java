/*
 * Holds one page's sentences and the reading position; the queue manager and dialog move
 * currentIndex and playing, while the dialog and notifier read them.
 */
package app.text.chunk;

import java.util.List;

/**
 * Tarea de lectura en voz alta de una página web: id, URL, título, frases,
 * índice de la frase actual y si se está reproduciendo.
 */
public class ReadAloudTask {
    public final String taskId;
    public final String url;
    public final String title;
    public final List<String> sentences;

    /**
     * Can step past the last sentence, at which point the task counts as finished.
     */
    public int currentIndex;
    public boolean playing = false;

    public ReadAloudTask(String taskId, String url,
                         String title, List<String> sentences, int currentIndex) {
        this.taskId = taskId;
        this.url = url;
        this.title = title;
        this.sentences = sentences;
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getId() {
        return taskId;
    }

    public String getSentence(int i) {
        // A null list or any index outside it gives null, which the manager treats as nothing to
        // speak.
        return sentences != null && i >= 0 &&
                i < sentences.size() ? sentences.get(i) : null;
    }

    public List<String> getSentences() {
        return sentences;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isFinished() {
        // True once the index leaves the list: with 5 sentences, index 5 is finished while 4 is
        // not.
        return sentences == null || currentIndex < 0 || currentIndex >= sentences.size();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public String toString() {
        return "ReadAloudTask{" +
                "id='" + taskId + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", sentences=" + sentences.size() +
                ", currentIndex=" + currentIndex +
                ", isPlaying=" + playing +
                '}';
    }
}
