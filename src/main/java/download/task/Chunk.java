/*
 * Holds one byte range of a download task and how much of it is done: offset and length fix the
 * range, and downloaded counts bytes already written from offset. getBegin gives the next byte to
 * fetch and getEnd the last byte inclusive, e.g. offset 1000, length 500, downloaded 200 gives
 * begin 1200 and end 1499; with length 0 the end falls one below offset.
 */
package download.task;

/**
 * 下载阻塞，分段值对象
 *
 */
public class Chunk
{
	/**
	 * 片段id
	 */
	public long id;
	/**
	 * 下载任务id
	 */
	public long taskId;
	/**
	 * 该片在文件中的偏移量
	 */
	public long offset;
	/**
	 * 需要下载的字节总数
	 */
	public long length;
	/**
	 * 已经下载的数量
	 */
	public long downloaded;
	/**
	 * 第几个分段分块
	 */
	public long index;
	
	public long getBegin()
	{
		return offset + downloaded;
	}
	
	public long getDownloaded()
	{
		return downloaded;
	}
	
	public long getEnd()
	{
		return offset + length - 1;
	}
	
	public long getId()
	{
		return id;
	}
	
	public long getLength()
	{
		return length;
	}
	
	public long getOffset()
	{
		return offset;
	}

	public long getIndex() {
		return index;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setDownloaded(long downloaded)
	{
		this.downloaded = downloaded;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public void setLength(long length)
	{
		this.length = length;
	}
	
	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	@Override
	public String toString()
	{
		return "Chunk{" +
				"id=" + id +
				", taskId=" + taskId +
				", offset=" + offset +
				", length=" + length +
				", begin=" + getBegin() +
				", end=" + getEnd() +
				", downloaded=" + downloaded +
				'}';
	}
}
