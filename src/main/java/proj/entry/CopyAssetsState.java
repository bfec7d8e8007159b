/*
 * Unpacks the resource and library zip packs bundled in the APK assets into app storage, and moves
 * between steps by sending handler messages. The inner CopyThread lists the asset root and queues
 * into resInput every res or lib pack whose version is newer than the installed one, then sends
 * SL_COPY_ASSETS_UI_TIP. Confirming that tip sends SL_COPY_ASSETS_GO_UNZIP, which starts
 * UnzipThread. UnzipThread extracts the queued packs, saves the new versions through LibraryHelper
 * and ResourceVersionHelper, and sends SL_CHECK_APK_VERSION again. Both threads report errors with
 * SL_COPY_ASSETS_UI_IO_FAILED.
 */
package proj.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elmebex.bc.taptap.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.Resources;
import proj.util.Util;
import proj.util.ZipUtil;
import proj.view.ResUpdateView;

public class CopyAssetsState implements Constant, proj.core.State {

	/**
	 * Entry Context
	 */
	private Activity context;

	private Logger logger;
	private Handler handler;

	private ProgressDialog progressDialog;
	/**
	 * Last percentage taken from SL_COPY_ASSETS_UI_UPDATE_PROGRESS; the bar shows only half of it.
	 */
	private int progress;

	private GameApplication application;

	private Thread thread;
	private Bundle bundle;

	private AssetManager assetManager;
	// used for update game resources(res dir)
	private List<String> resources;
	/**
	 * Handed to ZipUtil.unZipFolder for library packs, and saved through LibraryHelper only if it
	 * is non-empty after all packs run.
	 */
	private ArrayList<File> librarys;
	/**
	 * The Now versions are read from the helpers at construction, where -1 means no version is
	 * recorded; the Assets versions stay -1 until CopyThread queues a pack of that kind.
	 */
	private int libNowVersion, resNowVersion, resAssetsVersion, libAssetsVersion;

	/**
	 * CopyThread fills this list and UnzipThread consumes it, so CopyThread must finish first;
	 * type 2 marks a library pack and type 3 a resource pack.
	 */
	ArrayList<ResouceEntity> resInput = null;

	public CopyAssetsState(Activity _context, Bundle _bundle, Handler _handler,
			Logger _logger) {

		context = _context;
		handler = _handler;
		logger = _logger;

		application = (GameApplication) context.getApplication();

		assetManager = context.getAssets();

		progressDialog = null;
		progress = 0;

		thread = null;

		bundle = _bundle;
		resources = null;
		librarys = new ArrayList<File>();
		libNowVersion = LibraryHelper.getInstance().getLibVersion();
		resNowVersion = ResourceVersionHelper.getInstance()
				.getResourceVersion();

		resAssetsVersion = -1;
		libAssetsVersion = -1;

	}

	@Override
	public void onEntry() {
		// Entry only sends the version-check message; the asset scan and the extraction start on
		// later messages.
		handler.sendEmptyMessage(SL_CHECK_APK_VERSION);
	}

	/**
	 * True when no library version is recorded (-1) or the candidate is newer: with 3 installed,
	 * asset 4 gives true and asset 3 gives false.
	 */
	private boolean needUpdateLib(int compare) {
		return libNowVersion == -1 || compare > libNowVersion;
	}

	/**
	 * Same rule for resources, checked against the version read at construction.
	 */
	private boolean needUpdateRes(int compare) {
		return resNowVersion == -1 || compare > resNowVersion;
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onExit() {
		// Nulling the field makes a second call do nothing; showDialog calls this before it shows
		// the failure dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public Dialog showDialog(int _id) {

		AlertDialog dialog = null;

		switch (_id) {
		case SL_COPY_ASSETS_UI_PROGRESS:

			// No dialog is returned for this id; ResUpdateView draws the progress in state 0 until
			// the first progress message moves it to state 1.
			ResUpdateView.setState(0);
			break;

		case SL_COPY_ASSETS_UI_IO_FAILED:

			// Closes any progress dialog before the failure dialog takes its place.
			onExit();

			ConfirmDialog ifMessageDiaolg = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					// Positive is the only way forward and asks the state machine to exit;
					// negative just dismisses the dialog.
					handler.sendEmptyMessage(SL_EXIT);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};

			ifMessageDiaolg.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			ifMessageDiaolg.setTitle(context
					.getString(R.string.progress_dialog_title_copy_res));
			ifMessageDiaolg.setMessage(context
					.getString(R.string.confirm_dialog_content_failed_io));
			// Not cancelable, so the back key cannot dismiss it without a choice.
			ifMessageDiaolg.setCancelable(false);

			dialog = ifMessageDiaolg.create();

			break;
		case SL_COPY_ASSETS_UI_TIP:

			ifMessageDiaolg = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {

					// Confirming starts the extraction through handle(), which runs UnzipThread.
					handler.sendEmptyMessage(SL_COPY_ASSETS_GO_UNZIP);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};

			ifMessageDiaolg.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			ifMessageDiaolg.setTitle(context
					.getString(R.string.progress_dialog_title_copy_res));
			ifMessageDiaolg.setMessage(context
					.getString(R.string.progress_decompress_title_res_copy_now));
			ifMessageDiaolg.setCancelable(false);

			dialog = ifMessageDiaolg.create();

			break;
		}

		return dialog;
	}

	@Override
	public boolean handle(Message msg) {
		boolean handle = true;
		switch (msg.what) {

		case SL_COPY_ASSETS_GO_UNZIP:
			// The extraction runs off the handler thread; the progress UI message is queued right
			// after the thread starts.
			thread = new UnzipThread();
			thread.start();

			handler.sendEmptyMessage(SL_COPY_ASSETS_UI_PROGRESS);
			break;

		case SL_COPY_ASSETS_UI_UPDATE_PROGRESS:
			ResUpdateView.setState(1);

			progress = msg.getData().getInt(BK_PROGRESS);
			// The bar shows half of the reported percent, so 80 becomes 40.
			ResUpdateView.setLoadBar(progress / 2);

			break;
		case SL_COPY_ASSETS_UI_UPDATE_ELEMENT:
			String element = msg.getData().getString(BK_ELEMENT);
			// Stores the name of the element being extracted for ResUpdateView to show.
			ResUpdateView.updateBarString = element;
			break;

		default:
			handle = false;
			break;
		}
		return handle;
	}

	// inner class to unzip asset files... called from state machine...
	class UnzipThread extends Thread {

		@Override
		public void run() {

			logger.debug("run unzip assets thread");
			// This first message carries no data, so getInt reads 0 from its empty bundle: the
			// view switches to state 1 with the bar at 0.
			Message msg = handler.obtainMessage(SL_COPY_ASSETS_UI_UPDATE_PROGRESS);
			handler.sendMessage(msg);

			try {

				// This thread never calls setUpdateMsg, so its progress uses the message ids that
				// CopyThread's run set on ZipUtil.
				ZipUtil.setHandler(handler);
				boolean updateLib = false, updateRes = false;
				for (ResouceEntity input : resInput) {

					// skip packs whose version is already installed
					if (!(input.getType() == 2
							&& !needUpdateLib(libAssetsVersion) || (input
							.getType() == 3 && !needUpdateRes(resAssetsVersion)))) {

						// Each pack resets the range to 0..100, and the bar is forced to 100 once
						// that pack ends.
						ZipUtil.setRange(0, 100);

						InputStream srcInputStream = input.getInputStream();
						ResUpdateView.noticString = context.getString(
								R.string.progress_decompress_title_update_apk,
								input.getName());
						String dest;
						// Library packs go into the private app directory named by KEY_LIBRARY_DIR
						// and collect their files in librarys; resource packs go to the game path
						// with no file list.
						if (input.getType() == 2) {
							dest = application.getDir(
									application.getString(KEY_LIBRARY_DIR),
									Context.MODE_PRIVATE).getPath();
							logger.debug("[dest files] :" + dest);
							ZipUtil.unZipFolder(srcInputStream, dest, librarys);
							updateLib = true;
						} else {
							dest = application.getGamePath();
							ZipUtil.unZipFolder(srcInputStream, dest, null);
							updateRes = true;
						}

						logger.debug("size:" + resInput.size()
								+ " runnable:" + resInput);
						ResUpdateView.setLoadBar(100);
					}
				}

				// The library version is saved only when a library pack ran and produced files;
				// the resource version is saved whenever a resource pack ran.
				if (updateLib && librarys.size() > 0) {

					LibraryHelper.getInstance().saveLibraries(librarys);
					LibraryHelper.getInstance().saveLibVersion(
							libAssetsVersion);
					logger.debug("update lib version to:" + libAssetsVersion);
				} else {

					logger.debug("do not update lib version for no updating");
				}

				if (updateRes) {
					ResourceVersionHelper.getInstance().saveResourceVersion(
							resAssetsVersion);
				} else {

					logger.debug("do not update res version for no updating");
				}

				// On success, control goes back to the version-check message.
				handler.sendEmptyMessage(SL_CHECK_APK_VERSION);

			} catch (InterruptedException e) {
				// An interrupt is only logged: no failure dialog follows, and no version check
				// either.
				logger.error(e.toString());

			} catch (Exception e) {
				logger.error(e.toString());

				// Any other error shows the IO failure dialog; versions saved before the error
				// stay saved.
				handler.sendEmptyMessage(SL_COPY_ASSETS_UI_IO_FAILED);
			}
		}
	}

	class CopyThread extends Thread {

		@Override
		public void run() {

			try {
				// Sets which message ids ZipUtil posts for progress and for element names;
				// UnzipThread reuses both.
				ZipUtil.setUpdateMsg(SL_COPY_ASSETS_UI_UPDATE_PROGRESS, SL_COPY_ASSETS_UI_UPDATE_ELEMENT);
				ZipUtil.setHandler(handler);
				long textureFlag = bundle
						.getLong(BK_TEXTURE_COMPRESS_MASK);
				// Util.getCompress turns the texture mask from the bundle into a subfolder name,
				// which is compared with the children of each res folder.
				String compress = Util.getCompress(textureFlag);
				resInput = new ArrayList<ResouceEntity>();
				resources = Arrays.asList(assetManager.list(""));

				int assetsLibVersion = 0;
				int assetsResVersion = 0;

				for (String fileName : resources) {

					// A name containing res or lib is read as a three-letter prefix plus a
					// version, so res12 gives 12; a name that does not parse throws
					// NumberFormatException, and the outer catch turns it into the IO failure
					// dialog.
					if (fileName.indexOf("res") != -1) {

						assetsResVersion = Integer.parseInt(fileName
								.substring(3));

						if (needUpdateRes(assetsResVersion)) {

							// Only the first subfolder matching the device's texture format or
							// the default one is used, because of the break below. When both
							// exist, listing order decides.
							String assetsFileSets[] = Resources.openPath(fileName);

							for (String temp : assetsFileSets) {
								logger.debug("test the device support:" + temp);

								if (temp.equals(compress)
										|| temp.equals(TEXTURE_COMPRESS_def_NAME)) {

									String usefulFiles[] = Resources
											.openPath(fileName + File.separator
													+ temp);

									for (String res : usefulFiles) {
										if (res.endsWith(".zip")) {

											// Keep the zip name with no prefix
											resInput.add(new ResouceEntity(Resources
													.getNotCacheResourceAsStream(fileName
															+ File.separator
															+ temp
															+ File.separator
															+ res),
													3, res));
											// Set only when a zip is queued, so it ends as the
											// version of the last queued res folder in listing
											// order: with 3 installed and res4 then res5 listed,
											// both are queued and 5 is kept.
											resAssetsVersion = assetsResVersion;

										}
									}
									break;
								}
							}
						}
					} else if (fileName.indexOf("lib") != -1) {

						assetsLibVersion = Integer.parseInt(fileName
								.substring(3));

						if (needUpdateLib(assetsLibVersion)) {

							String assetsFileSets[] = Resources.openPath(fileName);

							for (String res : assetsFileSets) {
								if (res.endsWith(".zip")) {

									// Lib packs sit directly in the version folder, with no
									// texture subfolder.
									resInput.add(new ResouceEntity(Resources
											.getNotCacheResourceAsStream(fileName
													+ File.separator + res),
											2, res));
									libAssetsVersion = assetsLibVersion;

								}
							}
						}
					}

				}

				logger.debug("assetsLibVersion " + assetsLibVersion
						+ "   assetsResVersion :" + assetsResVersion);

				// The tip is sent even when resInput is empty; confirming it then runs
				// UnzipThread, which saves nothing and goes back to the version check.
				Message newMsg = handler.obtainMessage(SL_COPY_ASSETS_UI_TIP);

				handler.sendMessage(newMsg);

			} catch (Exception e) {
				logger.error(e.toString());
				// Failures to list or open assets show the same IO failure dialog as extraction
				// errors.
				handler.sendEmptyMessage(SL_COPY_ASSETS_UI_IO_FAILED);
			}

		}

	}

}
