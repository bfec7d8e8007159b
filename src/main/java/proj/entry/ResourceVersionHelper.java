/*
 * Stores and loads the local resource version as a small binary file holding the version int
 * followed by an MD5 check string of that int's decimal text. A loaded version is used only when
 * its stored check string matches one freshly computed. Both instance methods look up the file
 * path through the static application using KEY_RES_VER_PATH and the game path, and log through
 * the static logger, so setApplication and setLogger must run before either is called.
 */
package proj.entry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.util.EncryptUtil;

public class ResourceVersionHelper implements Constant {
	/**
	 * Shared by every caller of getInstance; both stay null until their setters run, and either
	 * method would then fail on the first dereference.
	 */
	private static GameApplication application = null;
	private static Logger logger = null;

	public static void setApplication(GameApplication application) {
		ResourceVersionHelper.application = application;
	}

	public static void setLogger(Logger logger) {
		ResourceVersionHelper.logger = logger;
	}

	private ResourceVersionHelper() {
	}

	private static ResourceVersionHelper instance = null;

	public static ResourceVersionHelper getInstance() {
		if (null == instance) {
			instance = new ResourceVersionHelper();
		}
		return instance;
	}

	// 获取现在本地的资源版本，没有则使用-1(必定要更新)
	public int getResourceVersion() {
		// Stays -1 when the file is missing, the check string does not match, or reading throws,
		// so any of these forces an update.
		int version = -1;

		String resVerPath = application.getString(KEY_RES_VER_PATH,
				application.getGamePath());
		File resVerFile = new File(resVerPath);

		if (!resVerFile.exists()) {
			logger.warn("res ver file:" + resVerPath + " do not exist, use "
					+ version);
		} else {
			DataInputStream dataInput = null;

			try {
				FileInputStream fis = new FileInputStream(resVerFile);
				dataInput = new DataInputStream(fis);
				// The read order must match the write order in saveResourceVersion: a 4-byte
				// big-endian int, then a writeUTF string (2-byte length, then modified UTF-8); for
				// version 37 the check compares the stored string with MD5Purity("37").
				int resVersion = dataInput.readInt();
				String readEncryptVer = dataInput.readUTF();
				// 只有校验通过才使用
				String calcEncryptVer = EncryptUtil.MD5Purity(String
						.valueOf(resVersion));
				if (!readEncryptVer.equals(calcEncryptVer)) {
					logger.warn("readEncryptVer:" + readEncryptVer
							+ " is not same with calcEncryptVer:"
							+ calcEncryptVer + ", use " + version);
				} else {
					logger.debug("encrypt string:" + readEncryptVer
							+ " is correct to :" + resVersion + ",use it!");

					version = resVersion;
				}
			} catch (IOException e) {
				// A file that is too short ends here through EOFException, leaving version at -1.
				logger.warn("read res ver exception" + e.toString());
			} finally {
				try {
					// Closing the DataInputStream also closes the wrapped FileInputStream.
					if (dataInput != null)
						dataInput.close();
				} catch (IOException e) {
					logger.error("close res ver exception" + e.toString());
				}
			}
		}

		return version;
	}

	// 保存最新资源版本
	public void saveResourceVersion(int ver) {
		String resVerPath = application.getString(KEY_RES_VER_PATH,
				application.getGamePath());
		File resVerFile = new File(resVerPath);

		// 如果已经存在，重新创建
		if (resVerFile.exists()) {
			// The delete result is ignored; FileOutputStream truncates an existing file anyway.
			resVerFile.delete();
		}

		DataOutputStream dataOutput = null;

		try {
			FileOutputStream fos = new FileOutputStream(resVerFile);
			dataOutput = new DataOutputStream(fos);

			String calcEncryptVer = EncryptUtil.MD5Purity(String.valueOf(ver));

			// If writing fails partway, the file can be left truncated, and the next
			// getResourceVersion then returns -1.
			dataOutput.writeInt(ver);
			dataOutput.writeUTF(calcEncryptVer);
			logger.debug("saveResourceVersion:" + calcEncryptVer + " with :"
					+ ver);
		} catch (IOException e) {
			logger.error("write res ver exception" + e.toString());
		} finally {
			try {
				if (dataOutput != null)
					dataOutput.close();
			} catch (IOException e) {
				logger.error("close res ver exception" + e.toString());
			}
		}
	}
}
