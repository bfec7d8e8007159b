/*
 * Unpacks one zip from the APK assets into a folder on external storage on its own thread, then
 * hands the result code to a CopyAPK2SDCard as a Message. run puts ResUpdateView into progress
 * mode and calls unpackAssetsZipToSDCard. That method resolves the storage root and its free space
 * and passes both to unpackAssetsZip. Progress is the share of compressed bytes read, scaled to
 * half the bar. All fields are static, so each constructor call replaces the source, destination
 * and handler for every instance.
 */
package proj.entry;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import proj.view.ResUpdateView;

class CopyThread extends Thread {

	private static byte[] buffer = null;
	private static int filesCount = 0;
	/**
	 * Progress counters in compressed bytes, set for each entry by unpackAssetsZip: filesCount
	 * holds the zip's total length and fileCopied the running sum.
	 */
	private static int fileCopied = 0;

	private static AssetManager assets = null;
	private static String strSrc = null;
	private static String strDst = null;

	private static CopyAPK2SDCard handler = null;
	private static int msgType = 0;

	public CopyThread(AssetManager _assetsMgr, CopyAPK2SDCard _handler,
			String _src, String _dst) {
		assets = _assetsMgr;
		strSrc = _src;
		strDst = _dst;
		handler = _handler;
	}

	@Override
	public void run() {

		ResUpdateView.setState(0);

		ResUpdateView.setState(1);

		Message msg = new Message();
		// Default code; it is replaced by the unpack result, or by the read-failure code if
		// anything throws.
		msg.what = Constant.SL_APK_UNPACK_SUCESS;

		try {
			msg.what = unpackAssetsZipToSDCard(assets, strSrc, strDst);
		} catch (Exception ex) {
			ex.printStackTrace();
			msg.what = Constant.SL_APK_UNPACK_COULD_NOT_READ_ZIP;
		}

		// handle is called directly on this worker thread, not posted to a looper.
		handler.handle(msg);

	}

	private static void updateProgress() {

		// Float division keeps the fraction, and half the bar tracks compressed progress: 500 of
		// 1000 bytes gives 0.5 * 50 = 25.
		float fPercent = ((float) fileCopied / filesCount) * 50;

		ResUpdateView.setLoadBar((int) fPercent);
	}

	public static int unpackAssetsZip(AssetManager _assets,
			String _strAssetsPath, String _strDest, long _freeSize)
			throws Exception {

		// Returns 62 when every entry is written, 63 when the folder cannot be made, 64 when the
		// asset cannot be opened, and 65 when an entry would not fit in the free space.
		int iError = 62;

		byte[] buffer = new byte[1024 * 1024];// store the temp data while
												// unpack .zip data....

		File destFile = new File(_strDest);

		if (!destFile.exists()) {
			destFile.mkdirs();

			if (!destFile.exists()) {
				return 63;
			}
		}

		ZipInputStream zip = null;

		try {
			zip = new ZipInputStream(_assets.open(_strAssetsPath));
		} catch (Exception e) {
			return 64;
		}
		// The asset's stored length is the progress total; openFd throws for assets stored
		// compressed in the APK, and that exception reaches run, which reports the read-failure
		// code.
		AssetFileDescriptor zipFileDes = _assets.openFd(_strAssetsPath);
		long zipSize = zipFileDes.getLength();
		zipFileDes.close();
		// the size has copyed....
		long zipunSize = 0;
		long canUseSize = _freeSize;

		ZipEntry block = zip.getNextEntry();
		int iIndex = 0;

		while (block != null) {

			String strFullPath = _strDest + File.separator + block.getName();
			File entryFile = new File(strFullPath);

			if (!block.isDirectory()) {
				// An entry must be strictly smaller than the space left: with 100 bytes left, a
				// 100-byte entry stops the unpack with 65, and entries already written stay.
				if (canUseSize <= block.getSize()) {
					iError = 65;
					break;
				}

				canUseSize -= block.getSize();

				zipunSize += block.getCompressedSize();
				fileCopied = (int) zipunSize;
				filesCount = (int) zipSize;
				updateProgress();

				// An existing file is deleted and recreated before it is written.
				if (!entryFile.createNewFile()) {

					entryFile.delete();
					entryFile.createNewFile();
				}
				FileOutputStream fileOutStream = new FileOutputStream(entryFile);

				int iCount = 0;
				// Copies the current entry until read returns 0 or less, which ZipInputStream does
				// at the end of the entry.
				while (true) {
					iCount = zip.read(buffer);
					if (iCount <= 0) {
						break;
					}
					fileOutStream.write(buffer, 0, iCount);
				}

				fileOutStream.close();

			} else {
				// mkdir makes no parent folders, so a directory's parents must already exist or
				// come earlier in the zip.
				entryFile.mkdir();
			}

			block = zip.getNextEntry();
			++iIndex;
		}

		zip.close();

		return iError;
	}

	public static int unpackAssetsZipToSDCard(AssetManager _assets,
			String _strAssetsPath, String _strDestRelativePath)
			throws Exception {
		// With storage unmounted the root is empty and the free size is 0, so if the folder step
		// passes, the first file entry fails the space check with 65.
		return unpackAssetsZip(_assets, _strAssetsPath, getSDPath()
				+ File.separator + _strDestRelativePath, getSDFreeSize());
	}

	public static String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		} else {
			return "";
		}

	}

	public static long getSDFreeSize() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {

			StatFs statfs = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			long freeBlocks = statfs.getAvailableBlocks();
			long blockSize = statfs.getBlockSize();

			// Both factors are long, so the product cannot overflow an int: 4096-byte blocks times
			// 1000 free blocks gives 4096000 bytes.
			return blockSize * freeBlocks;
		} else {
			return 0;
		}
	}
}
