/*
 * Collects the FileElements parsed from an update response and keeps the highest lib version and
 * the highest res version seen. addFiles updates both maxima as each file is added.
 * getNewestVersion picks one of them by index, and isNeedUpdate is true once at least one file was
 * added.
 */
package proj.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 该类表示版本信息中最新的File信息
 * 
 */
public class UpdateElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String RET_CODE = "ret";
	public static final String INFO_DATA = "data";

	/**
	 * These keys name the array and the type string inside the data object, not inside each file
	 * entry.
	 */
	public static final String RES_ARRAY = "v";
	public static final String RES_TYPE = "c";

	public static final String CLIENT_VERSION = "vid";

	private ArrayList<FileElement> files = new ArrayList<FileElement>();

	private int m_iClientVersion = 0;
	private int m_iLibVersion = 0;
	private int m_iResVersion = 0;

	public boolean isNeedUpdate() {
		return files.size() > 0;
	}

	public ArrayList<FileElement> getFiles() {
		return files;
	}

	/**
	 * Replacing the list does not recompute the lib and res maxima gathered by addFiles.
	 */
	public void setFiles(ArrayList<FileElement> files) {
		this.files = files;
	}

	public void addFiles(FileElement file) {
		if (file.getType() == FileElement.TYPE_LIB) {
			if (file.getVersion() > m_iLibVersion) {
				m_iLibVersion = file.getVersion();
			}
		} else if (file.getType() == FileElement.TYPE_RES) {
			if (file.getVersion() > m_iResVersion) {
				m_iResVersion = file.getVersion();
			}
		}
		this.files.add(file);
	}

	public FileElement getFile(int _iIndex) {
		if (_iIndex < files.size()) {
			return files.get(_iIndex);
		}
		return null;
	}

	public int getFileSize() {
		return files.size();
	}

	/**
	 * Index 0 gives the lib maximum, 1 the res maximum and any other index 0; after adding lib
	 * files with versions 3 and 5, getNewestVersion(0) returns 5.
	 */
	public int getNewestVersion(int _iIndex) {
		if (0 == _iIndex) {
			return m_iLibVersion;
		} else if (1 == _iIndex) {
			return m_iResVersion;
		}
		return 0;
	}

	/**
	 * The index argument is ignored; the one stored client version is returned for every index.
	 */
	public int getClientVersion(int _iIndex) {
		return m_iClientVersion;
	}

	public void setClientVersion(int _iVersion) {
		m_iClientVersion = _iVersion;
	}
}
