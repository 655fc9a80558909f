package app.download.task;

import java.util.concurrent.Callable;

/**
 * One running download, run on an executor; cancel asks it to stop and report its new status.
 */
public interface DownloadTask extends Callable<TaskResult> {
    @Override
    TaskResult call();

    void cancel();
}
