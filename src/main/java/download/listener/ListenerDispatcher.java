/*
 * Persists and fans out download events. onProgress throttles updates per task, stores the chunk,
 * re-sums all of the task's chunks from ChunkDatabase, derives a smoothed speed, saves the task,
 * then notifies the ProgressListener composite on the callback executor. onStatusChanged saves the
 * task and notifies the IntProgressListener composite on that same executor. Both paths share
 * lastUpdateTimes, so a switch to STATUS_RUNNING resets the clock that the next progress call
 * measures from.
 */
package download.listener;

import static download.task.StatusCodes.STATUS_RUNNING;

import android.os.SystemClock;

import app.download.db.ChunkDatabase;
import download.task.Chunk;
import download.task.DownloadTask;
import app.download.core.DownloadExecutors;
import app.download.listener.CompositeIntProgressListener;
import app.download.listener.CompositeProgressListener;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerDispatcher implements DownloadListener
{
    public final CompositeProgressListener taskStore;
    public final CompositeIntProgressListener listenerRegistry;
    public final DownloadExecutors executorProvider;
    public final ChunkDatabase chunkDatabase;
    /**
     * Keyed by task id; values are SystemClock.elapsedRealtime() readings of the last accepted
     * progress update or of the switch to running.
     */
    public final Map<Long, Long> lastUpdateTimes = new HashMap<>();

    public ListenerDispatcher(DownloadExecutors executorProvider, ChunkDatabase chunkDatabase)
    {
        this.executorProvider = executorProvider;
        this.chunkDatabase = chunkDatabase;
        this.taskStore = new CompositeProgressListener();
        this.listenerRegistry = new CompositeIntProgressListener();
    }
    
    @Override
    public void onProgress(final DownloadTask task, final Chunk chunk, final long chunkLatestDownloaded, final long total)
    {
        final Long lastTime = lastUpdateTimes.get(task.getId());
        long elapsedMs = 0;

        if (lastTime != null) {
            final long now = SystemClock.elapsedRealtime();
            elapsedMs = now - lastTime;
        }

        // Skip when an update was accepted within the last second, unless this chunk just finished
        // while the task total is not yet reached; e.g. 400 ms after the last update, a chunk at
        // 500 of 1000 is dropped, but a chunk at 1000 of 1000 goes through so completion is not
        // lost.
        boolean isNotNeedUpdate = (lastTime != null && elapsedMs <= 1000);

        if (isNotNeedUpdate && (chunkLatestDownloaded != total || task.getDownloadedSize() == task.getTotalSize()))
        {
            return;
        }
        
        lastUpdateTimes.put(task.getId(), SystemClock.elapsedRealtime());
        long downloaded   = 0;
        this.chunkDatabase.updateChunk(chunk);
        // The task total is recomputed from every stored chunk rather than from this call's
        // arguments, so the chunk must be written first.
        final List<Chunk> chunks = this.chunkDatabase.getChunks(task.getId());

        if (chunks == null || chunks.isEmpty()) {
            return;
        }
        
        for (Chunk cur: chunks)
        {
            downloaded += cur.getDownloaded();
            cur.getIndex();
        }

        long speed = 0;

        if (0 < task.getTotalSize() && downloaded >= task.getTotalSize())
        {
            // 已下载完成时速度记为 -1
            speed = -1;
        }
        else{
            // delta must be taken before setDownloadedSize overwrites the old total; if the new
            // sum fell below it, the whole sum is used as the delta.
            long delta = (downloaded < task.getDownloadedSize()) ? downloaded : downloaded - task.getDownloadedSize();

            // Bytes per second with at least 100 ms as divisor, which also covers elapsedMs of 0
            // on a first update; e.g. 50000 bytes over 1250 ms gives 40000, and a previous speed
            // of 80000 averages to (240000 + 40000) / 4 = 70000.
            speed = (delta * 1000L) / (Math.max(100, elapsedMs));

            // 与上次速度加权平均
            if (task.getSpeed() != 0)
                speed = (task.getSpeed() * 3 + speed) / 4;
        }

        task.setSpeed(speed);
        task.setDownloadedSize(downloaded);
        this.chunkDatabase.updateTask(task);
        this.executorProvider.callbackExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Sizes are read when the runnable runs, not when it was queued, so a later update
                // may already be visible.
                ListenerDispatcher.this.taskStore.onProgress(task, task.getDownloadedSize(), task.getTotalSize());
            }
        });
    }
    
    @Override
    public void onStatusChanged(final DownloadTask task, final int status, final int errCode)
    {
        // Callers pass (task, original status, new status), so errCode holds the new status.
        if(STATUS_RUNNING == errCode){
            // 开始下载的时间，用于估算速度
            lastUpdateTimes.put(task.getId(), SystemClock.elapsedRealtime());
        }

        // The task is saved before listeners are told, both on the callback executor.
        this.executorProvider.callbackExecutor().execute(new Runnable() {
            @Override
            public void run() {
                ListenerDispatcher.this.chunkDatabase.updateTask(task);
                ListenerDispatcher.this.listenerRegistry.onProgressInt(task, status, errCode);
            }
        });
    }
    
    @Override
    public void onTaskAdded(ProgressListener listener)
    {
        // Removes the given listener from taskStore; onTaskRemoved below is the method that adds
        // one.
        this.taskStore.removeListener(listener);
    }

    @Override
    public void onTaskRemoved(ProgressListener listener)
    {
        this.taskStore.addListener(listener);
    }

    @Override
    public void unregisterListener(IntProgressListener listener)
    {
        listenerRegistry.removeListener(listener);
    }

    @Override
    public void registerListener(IntProgressListener listener)
    {
        listenerRegistry.addListener(listener);
    }
}
