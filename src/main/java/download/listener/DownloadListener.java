package download.listener;

import download.task.Chunk;
import download.task.DownloadTask;
import app.download.listener.IntProgressListener;
import app.download.listener.ProgressListener;

/**
 * 下载任务监听事件
 *
 */
public interface DownloadListener
{

    /**
     * 分块下载进度
     *
     * @param task 任务
     * @param chunk 分块
     * @param chunkDownloaded 分块已下载量
     * @param chunkTotal 分块总量
     */
    void onProgress(DownloadTask task, Chunk chunk, long chunkDownloaded, long chunkTotal);
    /**
     * 任务状态变化
     *
     * @param task 任务
     * @param status 状态码
     * @param errCode 错误码
     */
    void onStatusChanged(DownloadTask task, int status, int errCode);
    /**
     * 解绑进度监听
     *
     * @param listener 监听对象
     */
    void onTaskAdded(ProgressListener listener);
    /**
     * 移除监听事件
     *
     * @param listener 监听对象
     */
    void unregisterListener(IntProgressListener listener);

    /**
     * 注册监听事件
     *
     * @param listener 监听对象
     */
    void registerListener(IntProgressListener listener);
    /**
     * 绑定进度监听
     *
     * @param listener 监听对象
     */
    void onTaskRemoved(ProgressListener listener);
}
