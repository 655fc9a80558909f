/*
 * Mutable record of one download: sizes, speed, status, URL, target location, request headers and
 * a set of flag bits. Most setters only store their argument, but a few keep fields consistent:
 * fileUri and fileUriText are set together, setTotalSize clears bit 0b001 when the size is not
 * positive, and the header setters drop the map to null once it is empty.
 */
package download.task;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载任务值对象
 *
 */
public class DownloadTask
{
	public long id;
	public String name;

	/**
	 * 已下载的总大小
	 */
	public long downloadedSize;
	/**
	 * 需要下载大小总和
	 */
	public long totalSize;
	/**
	 * per second
	 */
	public long speed;
	/**
	 * 下载任务的状态码，见 StatusCodes
	 */
	public int status = StatusCodes.STATUS_INITIATING_CHUNKS;
	public String url;
	/**
	 * 分块尺寸数量，默认为1块
	 */
	public int chunks = 1;
	public String path;
	public String mimeType;
	public Uri fileUri;
	public String fileUriText;

	/**
	 * http请求头数据
	 */
	public Map<String, String> headers;

	public int priority;

	public int flags;
	public String message;
	public Throwable error;
	/**
	 * 任务创建时间
	 */
	public long createdAt;
	public long updatedAt;

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	public void setFileUri(Uri fileUri)
	{
		this.fileUri = fileUri;
		this.fileUriText = (fileUri == null) ? null : fileUri.toString();
	}

	public void setFileUriText(String fileUri)
	{
		this.fileUriText = fileUri;

		// If parsing throws, fileUri keeps its old value while fileUriText already holds the new
		// text.
		try{
			this.fileUri = Uri.parse(fileUri);
		}catch(Exception ignored){}
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * E.g. flags 0b1011 with false becomes 0b1001; with true it stays 0b1011.
	 */
	public void setFlagBit2(boolean flag)
	{
		// 置位或清除 0b010，其余位不变
		flags = flag ? flags | 0b010 : flags & ~0b010;
	}

	/**
	 * Stores the map as given; unlike setHeader and setReferer it does not turn an empty map into
	 * null.
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Replaces whichever casing of the Referer key is present with one capitalised entry, or
	 * removes both when referer is null or empty; with no map and no referer nothing is allocated.
	 * E.g. {referer=a} with "b" becomes {Referer=b}, and with "" the map becomes null.
	 */
	public void setReferer(String referer)
	{
		if (headers == null) {
			if (referer == null || referer.isEmpty()) {
				return;
			}

			headers = new HashMap<>();
		}

		headers.remove("Referer");
		headers.remove("referer");

		if (! (referer == null || referer.isEmpty())) {
			headers.put("Referer", referer);
		}

		if (headers.isEmpty())
			headers = null;
	}

	public void setFlagBit1(boolean flag) {
		// 置位或清除 0b001，其余位不变
		flags = flag ? flags | 0b001 : flags & ~0b001;
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotalSize(long totalSize) {
		// A size of 0 or less clears bit 0b001 but is still stored, e.g. flags 0b011 and size -1
		// leave flags 0b010 and totalSize -1.
		if(0 >= totalSize){
			this.setFlagBit1(false);
		}

		this.totalSize = totalSize;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Marks a task added by hand (a link typed into the list) rather than from a page, bit 0b1000.
	 */
	public void setManual(boolean manual) {
		flags = manual ? flags | 0b1000 : flags & ~0b1000;
	}

	public boolean isManual() {
		return (flags & 0b1000) == 0b1000;
	}

	public boolean isFlagBit4(){
		return (this.flags & 0b100) == 0b100;
	}
	public int getChunks() {
		return chunks;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getError() {
		return error;
	}

	public Uri getFileUri() {
		return fileUri;
	}

	public String getFileUriText() {
		return fileUriText;
	}

	public int getFlags() {
		return flags;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public long getId() {
		return id;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getPriority()
	{
		return priority;
	}
	
	public String getReferer()
	{
		if(headers == null)
		{
			return null;
		}
		
		// The capitalised key wins when both casings exist.
		String referer = headers.get("Referer");
		return (referer == null) ? headers.get("referer") : referer;
	}

	public long getSpeed() {
		return speed;
	}

	public int getStatus()
	{
		return status;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "DownloadTask{" +
				"id=" + id +
				", name='" + name + '\'' +
				", downloadedSize=" + downloadedSize +
				", totalSize=" + totalSize +
				", speed=" + speed +
				", status=" + status +
				", url='" + url + '\'' +
				", chunks=" + chunks +
				", path='" + path + '\'' +
				", mimeType='" + mimeType + '\'' +
				", fileUri=" + fileUri +
				", headers='" + headers + '\'' +
				", priority=" + priority +
				", flags=" + flags +
				", createdAt=" + createdAt +
				", updatedAt=" + updatedAt +
				'}';
	}

	public boolean isFlagBit2() {
		return (flags & 0b010) == 0b010;
	}

	public boolean isFlagBit1() {
		return (flags & 0b001) == 0b001;
	}

	/**
	 * A null or empty key is ignored, a null value removes the key, and a map left empty becomes
	 * null.
	 */
	public void setHeader(String key, String value)
	{
		if(key == null || key.isEmpty())
			return;

		if(value == null && headers == null)
		{
			return;
		}

		if(headers == null)
		{
			headers = new HashMap<>();
		}

		if(value == null)
			headers.remove(key);
		else
			headers.put(key, value);

		if(headers.isEmpty())
			headers = null;
	}

	public void setChunks(int chunks) {
		this.chunks = chunks;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
}
