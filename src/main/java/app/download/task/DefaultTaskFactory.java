/*
 * Picks the runner for a stored download from its URL: HTTP URLs get an HttpDownloadTask2, data
 * URIs a DataUriFetchTask, and anything else a NoopDownloadTask. Both methods fetch the shared
 * executors, database, output factory and network status from ComponentRegistry at call time. They
 * differ only in where status changes go: the registry's status listener, or a fresh NoOpListener.
 */
package app.download.task;

import app.download.core.ComponentRegistry;
import app.download.core.DownloadComponents;
import download.listener.NoOpListener;
import app.download.util.UriUtil;

public class DefaultTaskFactory implements TaskFactory {

    @Override
    public DownloadTask createTask(download.task.DownloadTask task) {
        DownloadComponents dc = ComponentRegistry.getComponents();
        if (UriUtil.isHttpUrl(task.getUrl())) {
            return new HttpDownloadTask2(dc.getExecutors(), task,
                    dc.getDatabase(), dc.getOutputFactory(), dc.getNetworkStatus(), dc.getStatusListener());
        }
        if (UriUtil.isDataUri(task.getUrl())) {
            return new DataUriFetchTask(task, dc.getOutputFactory(), dc.getStatusListener());
        }
        return new NoopDownloadTask();
    }

    @Override
    public DownloadTask createTaskWithDefaultFactory(download.task.DownloadTask task) {
        DownloadComponents dc = ComponentRegistry.getComponents();
        if (UriUtil.isHttpUrl(task.getUrl())) {
            return new HttpDownloadTask2(dc.getExecutors(), task,
                    dc.getDatabase(), dc.getOutputFactory(), dc.getNetworkStatus(), new NoOpListener());
        }
        if (UriUtil.isDataUri(task.getUrl())) {
            return new DataUriFetchTask(task, dc.getOutputFactory(), new NoOpListener());
        }
        return new NoopDownloadTask();
    }

}
