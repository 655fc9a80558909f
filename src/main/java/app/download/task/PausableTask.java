/*
 * A Callable producing a ChunkResult that can also be asked to pause.
 */
package app.download.task;

import java.util.concurrent.Callable;

public interface PausableTask extends Callable<ChunkResult> {
    void pause();
}
