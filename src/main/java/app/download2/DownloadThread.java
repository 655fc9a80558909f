/*
 * Fetches one block of a remote file with an HTTP Range request and writes it at the block's
 * offset in the shared local file, counting the bytes in downLength. DownloadTask reads
 * blockLength and downLength to compute progress and treats a downLength of -1 as failure. Before
 * starting a stopped worker again, it replaces the worker with clone.
 */
package app.download2;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
    public final String url;//下载器网络资源地址
    public final File file;//下载到本地的文件
    public final int blockIndex;//该线程负责的数据块序号
    public long blockLength;//线程下载数据的长度
    public long downLength;//该线程已下载的数据长度

    public DownloadThread (String url, File file, int blockIndex, long blockLength, long downLength) {
        this.url = url;
        this.file = file;
        this.blockIndex = blockIndex;
        this.blockLength = blockLength;
        this.downLength = downLength;
    }

    public long getBlockLength () {
        return blockLength;
    }

    public long getDownLength () {
        return downLength;
    }

    /**
     * -1 is set when the reply is not 206 Partial Content or when any exception occurs during the
     * request or the copy.
     */
    public boolean isLengthUnknown () {
        return downLength == -1;
    }

    @Override
    public Object clone () {
        // A failed block at -1 starts over from its first byte; otherwise the copy resumes right
        // after the bytes already written.
        return new DownloadThread(url, file, blockIndex, blockLength, Math.max(downLength, 0));
    }

    public boolean isFinished () {
        return blockLength <= downLength;
    }

    @Override public void run () {

        // A block whose bytes are all written sends no request at all.
        if (downLength >= blockLength) return;

        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;

        try {

            URL url = new URL(this.url);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setRequestMethod("GET");

            httpURLConnection.setRequestProperty("Accept", "*/*");
            httpURLConnection.setRequestProperty("Referer", this.url);
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            // Example: blockLength 4, blockIndex 2, downLength 1 requests bytes=9-11; on the last
            // block the end may lie past the end of the file.
            long startPos = blockIndex * blockLength + downLength; //开始位置
            long endPos = blockLength * (blockIndex + 1) - 1;  //结束位置
            httpURLConnection.setRequestProperty("Range", "bytes=" + startPos + "-" + endPos); //设置获取实体数据的范围

            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Mobile Safari/537.36");

            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");

            //设置实体数据范围后，返回码为206
            //如果返回码不是206，已下载长度统一设置为-1
            if (httpURLConnection.getResponseCode() == 206) {
                //下载
                inputStream = httpURLConnection.getInputStream();
                byte[] buffer = new byte[1024];

                // Mode rwd writes each buffer's content straight through to storage, so downLength
                // never counts bytes held only in memory.
                randomAccessFile = new RandomAccessFile(file, "rwd");
                //跳过已下载的数据，重新设置正确的文件位置
                randomAccessFile.seek(startPos);
                int len;

                // Interruption is checked between 1024-byte reads, so a pause takes effect once
                // the current read returns.
                while (!isInterrupted() && (len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    randomAccessFile.write(buffer, 0, len);
                    downLength += len;
                }

                //未被中断时，以已下载长度作为块长度，标记该块完成
                if (!isInterrupted()) {
                    // When the stream ends on its own, the block counts as complete at the size
                    // received, so isFinished holds even for a shorter last block.
                    blockLength = downLength;
                }
            } else {
                //说明没有数据返回
                downLength = -1;
            }
        } catch (Exception e) {
            // Any failure, including an interrupted connect, marks the block so the monitor pauses
            // the task.
            downLength = -1;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (randomAccessFile != null)
                    randomAccessFile.close();
            } catch (Exception ignored) {}
            if (httpURLConnection != null)
                httpURLConnection.disconnect();
        }

    }

    @Override
    public String toString () {
        return "SimpleDownloadThread{" +
                "downUrl='" + url + '\'' +
                ", downFile=" + file +
                ", blockIndex=" + blockIndex +
                ", blockLength=" + blockLength +
                ", downLength=" + downLength +
                '}';
    }
}
