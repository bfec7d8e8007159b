/*
 * Holds one downloadable entry from an update description: a version number, an integer type code,
 * a URL and a decompressed size. The JSON parser fills the version and URL from the keys held in
 * VERSION and URL. It passes a type string that setType(String) maps to one of the integer codes,
 * and UpdateElement reads that code to track the newest lib and res versions.
 */
package proj.json;

import android.util.Log;

import java.io.Serializable;

/**
 * 该类表示版本信息中每个lib或者res的新文件信件
 *
 */
public class FileElement implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public static final String VERSION = "v";
	public static final String URL = "c";
	
	public static final String TYPE_VALUE_APP = "app";
	public static final String TYPE_VALUE_LIB = "lib";
	public static final String TYPE_VALUE_RES = "res";
	
	public static final int TYPE_APP = 1;
	public static final int TYPE_LIB = 2;
	public static final int TYPE_RES = 3;
	public static final int TYPE_NO_DEFINE = 4;
	
	private int version;
	private int type;
	private String url;
	private long decompressSize;
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int version) {
		this.version = version;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Any other string, null included, falls back to TYPE_NO_DEFINE and is logged; for example
	 * "lib" gives 2 and "zip" gives 4.
	 */
	public void setType(String _strType) {
		if (TYPE_VALUE_APP.equals(_strType)) {
			setType(TYPE_APP);
		} else if(TYPE_VALUE_LIB.equals(_strType)) {
			setType(TYPE_LIB);
		} else if (TYPE_VALUE_RES.equals(_strType)) {
			setType(TYPE_RES);
		} else {
			setType(TYPE_NO_DEFINE);
			Log.i("cocos2d-x debug", "not exist type : " + _strType);
		}
	}

	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public long getDecompressSize() {
		return decompressSize;
	}

	public void setDecompressSize(long decompressSize) {
		this.decompressSize = decompressSize;
	}
	
}
