/*
 * Tracks one file download: its URL, target directory and name, the total size and two running
 * byte counters. Data goes to a ".tmp" path, and the download counts as already done once the real
 * path exists. getFullSize falls back to the real file's length when no size was set. The counters
 * are AtomicLongs so one thread can add bytes while another reads progress. startDownload sets the
 * time that getDownloadSpeedString measures from.
 */
package proj.net;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import proj.util.Util;

public class DownloadEntity implements Serializable {

	private static final long serialVersionUID = -5380191844906820139L;
	
	protected String url;//下载网址
	protected String saveDir;//保存目录
	protected String filename;//保存文件名
	
	protected long fullSize;//文件大小
	protected AtomicLong downloadedSize = new AtomicLong(0);//总下载量
	protected AtomicLong downloadedSizeOfThisBatch = new AtomicLong(0);//本次下载量
	protected long startTime = 0;//开始下载时间
	
	public DownloadEntity(String url, String saveDir, String filename) {
		this.url = url;
		this.saveDir = saveDir;
		this.filename = filename;
		// -1 marks the size as unknown until setFullSize is called.
		fullSize = -1;
		downloadedSize = new AtomicLong(0);
		downloadedSizeOfThisBatch = new AtomicLong(0);
		startTime = 0;
	}
	
	/**
	 * A filename without a dot makes index -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getFileprefix() {
		int index = filename.lastIndexOf(".");
		return filename.substring(0, index);
	}
	
	public void startDownload() {
		startTime = System.currentTimeMillis();
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setFullSize(long fullSize) {
		this.fullSize = fullSize;
	}
	
	public long getFullSize() {
		if (fullSize == -1 && isAlreadyDownloaded()) {
			return (new File(getRealPath())).length();
		} else {
			return fullSize;
		}
	}
	
	public String getSaveDir() {
		return saveDir;
	}
	
	public String getTempName() {
		return filename + ".tmp";
	}
	
	public String getRealName() {
		return filename;
	}
	
	public String getTempPath() {
		return saveDir + File.separator + getTempName();
	}
	
	public String getRealPath() {
		return saveDir + File.separator + getRealName();
	}
	
	public long getDownloadedSize() {
		return downloadedSize.get();
	}
	
	/**
	 * Bytes flagged as the last batch count toward the total but not toward this batch, so they do
	 * not raise the speed figure.
	 */
	public void addDownloadedSize(long size, boolean lastBatch) {
		if (!lastBatch) {
			downloadedSizeOfThisBatch.addAndGet(size);
		}
		downloadedSize.addAndGet(size);
	}
	
	/**
	 * Exact equality with fullSize, so while the size is still -1 this stays false.
	 */
	public boolean finished() {
		return downloadedSize.get() == fullSize;
	}
	
	public boolean isAlreadyDownloaded() {
		File targetFile = new File(getRealPath());
		return targetFile.exists();
	}
	
	public boolean isDownloading() {
		File targetFile = new File(getTempPath());
		return targetFile.exists();
	}
	
	public String getDownloadedSizeString() {
		return Util.getFormatSize(downloadedSize.get());
	}
	
	public String getFullSizeString() {
		return Util.getFormatSize(getFullSize());
	}
	
	public String getDownloadSpeedString() {
		long time = System.currentTimeMillis();
		String speed;
		if (startTime == time) {
			speed = "0.0M/s";
		} else {
			// Bytes of this batch per second: 2,000,000 bytes over 4,000 ms give 500,000 per
			// second before formatting.
			long downloadSpeed = downloadedSizeOfThisBatch.get() * 1000 / (time - startTime);
			speed = Util.getFormatSize(downloadSpeed) + "/s";
		}
		return speed;
	}
}
