/*
 * Represents one byte range of a file downloaded in parts. Each range is stored as its own
 * partition file: the first 16 bytes hold the range start and end as 8-byte values, and the
 * downloaded data follows. One constructor reopens an existing partition, preferring the .tmp file
 * over the finished name, reads the range back and derives the downloaded size from the file
 * length. The other creates a fresh .tmp file and writes the header. Progress is judged from the
 * file on disk: finished when its length equals range length plus header, missing when shorter.
 * Partitions sort by start offset, and static helpers build and parse names of the form
 * prefix_index.prt.
 */
package proj.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import proj.util.Util;

public class MultiDownloadPartition implements Comparable<MultiDownloadPartition> {
	
	private String saveDir;//保存目录
	private String originFilename;//原始文件名
	private String filename;//保存文件名
	
	// 分片文件开头的头部长度（start和end各8字节）
	private static long header = 16;
	private long contentSize;//总下载量
	private long downloadedSize;//已下载量（排除开头的16字节）
	private long originDownloadedSize;
	private long start;//起始位置
	private long end;//结束位置
	
	public MultiDownloadPartition(String saveDir, String originFilename) throws IOException {
		this.saveDir = saveDir;
		this.originFilename = originFilename;
		// filename never ends in .tmp, so getTempPath and getRealPath can be built from it
		// whichever name was passed.
		this.filename = getRealFilename(originFilename);
		
		File file = new File(getTempPath());
		if (!file.exists()) {
			file = new File(getRealPath());
		}
		
		initMemoryInfo(file);
	}
	
	public MultiDownloadPartition(String saveDir, String filename, long start, long end)
			throws IOException {
		this.saveDir = saveDir;
		this.filename = filename;
		// A new partition starts as its .tmp file, so originFilename records that name and
		// isPartitionTempFile holds for it when filename ends in .prt.
		this.originFilename = getTempName();
		originDownloadedSize = downloadedSize = contentSize = 0;
		this.start = start;
		this.end = end;
		
		File file = new File(getTempPath());
		// FileOutputStream truncates any existing temp file, so a partition created this way
		// restarts with only its 16-byte header.
		initFileInfo(file);
	}
	
	private void writeLong(FileOutputStream fos, long num) throws IOException {
		fos.write(Util.longToByte(num), 0, 8);
	}
	
	private long readLong(FileInputStream fis) throws IOException {
		byte[] buffer = new byte[8];
		int count = fis.read(buffer, 0, 8);
		// A file shorter than the header fails here instead of yielding a number built from too
		// few bytes.
		if (count < 8) {
			throw new IOException("fis.read(buffer, 0, 8) return " + count + " byte");
		}
		return Util.byteToLong(buffer);
	}
	
	private void initMemoryInfo(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		start = readLong(fis);
		end = readLong(fis);
		// Everything after the header counts as downloaded data: a 1,040-byte file gives 1,024
		// downloaded bytes.
		originDownloadedSize = downloadedSize = file.length() - header;
		fis.close();
	}
	
	private void initFileInfo(File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		
		writeLong(fos, start);
		writeLong(fos, end);
		
		fos.close();
	}
	
	public boolean samePartition(String test) {
		return (getRealFilename(test).equals(filename));
	}
	
	public String getOriginFilename() {
		return originFilename;
	}
	
	public long getContentSize() {
		return contentSize;
	}
	
	/**
	 * For example, start 0 and end 1024 give 1024, and the complete partition file is then 1040
	 * bytes including the header.
	 */
	public long getLength() {
		return end - start;
	}
	
	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}
	
	public String getFileprefix() {
		int index = filename.lastIndexOf(".");
		return filename.substring(0, index);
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
	
	public long getStart() {
		return start;
	}
	
	public long getEnd() {
		return end;
	}
	
	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
	
	public void addDownloadedSize(long size) {
		downloadedSize += size;
	}
	
	public void addOriginDownloadedSize(long size) {
		originDownloadedSize += size;
	}

	public void setOriginDownloadedSize(long size) {
		originDownloadedSize = size;
	}
	
	public boolean finished() {
		boolean result = false;
		File file = new File(getTempPath());
		if (!file.exists()) {
			file = new File(getRealPath());
		}
		if (file.exists() && (getLength() + getHeaderOffset() == file.length())) {
			result = true;
		}
		return result;
	}
	
	public boolean isMissing() {
		boolean result = false;
		File file = new File(getTempPath());
		if (!file.exists()) {
			file = new File(getRealPath());
		}
		if (file.exists() && (getLength() + getHeaderOffset() > file.length())) {
			result = true;
		}
		return result;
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
		return Util.getFormatSize(downloadedSize);
	}
	
	public String getContentSizeString() {
		return Util.getFormatSize(getContentSize());
	}
	
	public static boolean isPartitionFile(String filename) {
		return filename.endsWith(getPartitionSuffix());
	}
	
	public boolean isPartitionFile() {
		return isPartitionFile(originFilename);
	}
	
	public boolean isPartitionTempFile() {
		return isPartitionTempFile(originFilename);
	}
	
	public static boolean isPartitionTempFile(String filename) {
		return filename.endsWith(getPartitionSuffix() + ".tmp");
	}
	
	/**
	 * Strips one trailing .tmp, so a_1.prt.tmp and a_1.prt name the same partition in
	 * samePartition.
	 */
	private static String getRealFilename(String filename) {
		if (filename.endsWith(".tmp")) {
			return filename.substring(0, filename.length() - 4);
		} else {
			return filename;
		}
	}
	
	public long getDownloadedSize() {
		return downloadedSize;
	}
	
	public long getHeaderOffset() {
		return header;
	}
	
	public long getDownloadedSizeWithHeaderOffset() {
		return getDownloadedSize() + getHeaderOffset();
	}
	
	public static String getPartitonFilename(String fileprefix, int index) {
		return fileprefix + "_" + index + getPartitionSuffix();
	}
	
	public static String getPartitionSuffix() {
		return ".prt";
	}
	
	/**
	 * Parses the number between the last underscore and the last dot: data_3.prt gives 3, and a
	 * name without digits there throws NumberFormatException.
	 */
	public static int getIndexFromPartitionFilename(String filename) {
		int dotIndex = filename.lastIndexOf(".");
		int lineIndex = filename.lastIndexOf("_");
		return Integer.parseInt(filename.substring(lineIndex + 1, dotIndex));
	}
	
	/**
	 * Integer division gives allSize / partitionCritical rounded down, plus one: 250 bytes with a
	 * 100-byte threshold give 3 partitions, and exactly 200 bytes also give 3.
	 */
	public static int getPartitionCount(long allSize, long partitionCritical) {
		return (int) ((allSize + partitionCritical) / partitionCritical);
	}
	
	@Override
	public String toString() {
		long length = -1;
		File file = new File(getTempPath());
		if (!file.exists()) {
			file = new File(getRealPath());
		}
		if (file.exists()) {
			length = file.length();
		}
		return originFilename +
				"(start:" + start +
				",end:" + end +
				",contentSize:" + contentSize +
				",downloadedSize:" + downloadedSize +
				",originDownloadedSize:" + originDownloadedSize +
				"length:" + length + ")";
	}

	@Override
	public int compareTo(MultiDownloadPartition o) {
		// Orders partitions by ascending start offset.
		return (int) (start - o.start);
	}
	
}
