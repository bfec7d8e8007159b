/*
 * Applies downloaded resource and library zip packs on a worker thread, then records the new
 * versions and deletes the pack files it used. onEntry shows the progress view and starts
 * UnzipThread. UnzipThread extracts each ResouceEntity in order until the list ends or onExit
 * clears runnable. Holding lock, the thread saves the versions, deletes the packs and sends
 * SL_CLEAR_SITE; the unzip-failure dialog checks finished under the same lock, so a failure that
 * arrives after success is ignored. IO errors end in a dialog whose only way forward sends
 * SL_EXIT.
 */
package proj.entry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import proj.core.GameApplication;
import proj.debug.Logger;
import proj.exception.UnzipNoEntryException;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.util.ZipUtil;
import proj.view.ResUpdateView;

public class DecompressRESState implements Constant, proj.core.State {

	/**
	 * Entry Context
	 */
	private Activity context;

	private Logger logger;
	private Handler handler;

	private GameApplication application;

	// used for update game resources(res dir)
	private ArrayList<ResouceEntity> resources;
	/**
	 * These versions are saved after success; they come from the caller, not from the packs.
	 */
	private int libNewestVersion, resNewestVersion;

	private ProgressBar progressBar;

	/**
	 * Cleared by onExit; the worker checks it before each pack and before saving anything.
	 */
	private boolean runnable;
	private ArrayList<File> librarys;

	private UnzipThread thread;

	/**
	 * The pack file being extracted; deleteFailed removes it when extraction fails.
	 */
	private File currentDecompress;

	/**
	 * A zero-length array used only as a monitor, guarding finished and the final save.
	 */
	private byte lock[] = new byte[0];

	private boolean finished;

	public DecompressRESState(Activity context, int libNewestVersion,
			int resNewestVersion, ArrayList<ResouceEntity> resources,
			Handler handler, Logger logger) {

		this.context = context;
		this.handler = handler;
		this.logger = logger;

		application = (GameApplication) context.getApplication();

		this.libNewestVersion = libNewestVersion;
		this.resNewestVersion = resNewestVersion;
		this.resources = resources;
		this.progressBar = null;
		this.runnable = true;
		librarys = new ArrayList<File>();

		this.thread = null;
		this.currentDecompress = null;
		this.finished = false;
	}

	@Override
	public void onEntry() {
		// The progress UI message is queued before the worker starts, so it is handled ahead of
		// the worker's own progress messages.
		handler.sendEmptyMessage(SL_DECOMPRESS_RES_UI_PROGRESS);

		thread = new UnzipThread();
		thread.start();
		logger.debug("start unzip thread");
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onExit() {
		if (progressBar != null) {
			progressBar = null;
		}

		runnable = false;
	}

	public void deleteFailed() {
		// Clears the field after deleting, so a second call does nothing.
		if (this.currentDecompress != null && this.currentDecompress.exists()) {
			logger.warn("delete file:"
					+ this.currentDecompress.getAbsolutePath()
					+ " for unzip failed!");
			this.currentDecompress.delete();
			this.currentDecompress = null;
		}
	}

	@Override
	public Dialog showDialog(int _id) {

		AlertDialog dialog = null;

		switch (_id) {
		case SL_DECOMPRESS_RES_UI_PROGRESS:

			ResUpdateView.setState(0);

			break;

		case SL_DECOMPRESS_RES_UI_IO_FAILED:

			onExit();

			ConfirmDialog ifMessageDiaolg;

			ifMessageDiaolg = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {

					handler.sendEmptyMessage(SL_EXIT);

					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			ifMessageDiaolg.setPositiveString(I18n
					.c("confirm_dialog_positive"));
			ifMessageDiaolg
					.setTitle(I18n
							.c("progress_dialog_title_decompress_res", resNewestVersion));
			ifMessageDiaolg.setMessage(I18n
					.c("confirm_dialog_content_failed_io"));
			ifMessageDiaolg.setCancelable(false);

			dialog = ifMessageDiaolg.create();

			break;

		case SL_DECOMPRESS_RES_UI_UNZIP_FAILED:

			synchronized (lock) {
				// A failure report that arrives after the save block has finished is dropped; the
				// break leaves the switch, so no dialog is returned.
				if (finished) {
					logger.warn("False failed message for has finished decompress, skit it!");
					break;
				} else if (thread != null && thread.isAlive()) {
					// Along with the interrupt, onExit clears runnable, which keeps the worker
					// from starting another pack or saving versions.
					thread.interrupt();
				}

				onExit();
			}

			ifMessageDiaolg = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					// Confirming removes the partly used pack before exiting.
					deleteFailed();
					handler.sendEmptyMessage(SL_EXIT);

					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			ifMessageDiaolg.setPositiveString(I18n
					.c("confirm_dialog_positive"));
			ifMessageDiaolg
					.setTitle(I18n
							.c("progress_dialog_title_decompress_res", resNewestVersion));
			ifMessageDiaolg.setMessage(I18n
					.c("confirm_dialog_content_failed_unzip"));
			ifMessageDiaolg.setCancelable(false);

			dialog = ifMessageDiaolg.create();

			break;
		}

		return dialog;
	}

	@Override
	public boolean handle(Message msg) {

		switch (msg.what) {

		case SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS_UNZIP:
			ResUpdateView.setState(1);

			int progress = msg.getData().getInt(BK_PROGRESS);
			// Half of the reported percent is drawn, so 60 becomes 30.
			ResUpdateView.setLoadBar(progress / 2);

			break;
		case SL_DECOMPRESS_RES_UI_UPDATE_ELEMENT_UNZIP:
			String element = msg.getData().getString(BK_ELEMENT);
			ResUpdateView.updateBarString = element;
			break;
		}
		// Returns false in every case, including the two ids it updates the view for.
		return false;
	}

	// inner class to unzip asset files... called from state machine...
	class UnzipThread extends Thread {

		@Override
		public void run() {

			logger.debug("run unzip thread");

			try {
				ZipUtil.setUpdateMsg(SL_DECOMPRESS_RES_UI_UPDATE_PROGRESS_UNZIP, SL_DECOMPRESS_RES_UI_UPDATE_ELEMENT_UNZIP);
				ZipUtil.setHandler(handler);
				boolean updateLib = false, updateRes = false;
				// runnable is read before each pack, so onExit stops the loop at the next pack,
				// not in the middle of one.
				for (int i = 0; i < resources.size() && runnable; i++) {

					ZipUtil.setRange(0, 100);

					currentDecompress = resources.get(i).getFile();

					String src = resources.get(i).getPath();

					ResUpdateView.noticString = I18n.c(
									"progress_decompress_title_update_apk",resources.get(i).getFile().getName());

					InputStream inputStream = resources.get(i)
							.getInputStream();

					logger.debug("unzip:" + src + "(" + i + "/"
							+ (resources.size()) + ")");

					String dest;
					if (resources.get(i).getType() == 2) {

						dest = application.getDir(
								application.getString(KEY_LIBRARY_DIR),
								Context.MODE_PRIVATE).getPath();

						try {
							ZipUtil.unZipFolder(inputStream, dest, librarys);
						} catch (UnzipNoEntryException e) {
							// A pack with no entries is only logged and still counts as applied,
							// so its version is saved.
							logger.warn(Util.expandException(e));
						} catch (Exception e) {
							// The partly consumed pack is closed and deleted before the error
							// reaches the 95 dialog.
							inputStream.close();
							deleteFailed();
							throw e;
						}
						updateLib = true;
						logger.debug("librarys.size:" + librarys.size());
					} else {
						dest = application.getGamePath();
						try {
							ZipUtil.unZipFolder(inputStream, dest, null);
						} catch (UnzipNoEntryException e) {
							logger.warn(Util.expandException(e));
						} catch (Exception e) {
							inputStream.close();
							deleteFailed();
							throw e;
						}
						updateRes = true;
					}

					logger.debug("decompress " + src + " to:" + dest);
					// After each pack, a progress message with the download state's id is sent.
					handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_UPDATE_PROGRESS);
					inputStream.close();
				}

				synchronized (lock) {

					// nothing is saved or deleted once the state has exited
					if (runnable) {
						// Saving the library version needs both a library pack and at least one
						// extracted file; otherwise only a warning is logged.
						if (updateLib) {
							if (librarys.size() > 0) {

								LibraryHelper.getInstance().saveLibraries(
										librarys);
								LibraryHelper.getInstance().saveLibVersion(
										libNewestVersion);
								logger.debug("update lib version to:"
										+ libNewestVersion);
							} else {
								logger.warn("server request update library:"
										+ libNewestVersion
										+ ", while no libary upated, something all right?");
							}
						} else {

							logger.debug("do not update lib version for no updating");
						}

						if (updateRes) {
							ResourceVersionHelper.getInstance()
									.saveResourceVersion(resNewestVersion);

							logger.debug("update res version to:"
									+ resNewestVersion);
						} else {
							logger.debug("do not update res version for no updating");
						}

						// delete consumed files
						for (int i = 0; i < resources.size(); i++) {
							if (resources.get(i).getFile() != null) {
								resources.get(i).getFile().delete();

								logger.debug("delete "
										+ resources.get(i).getFile().getPath());
							}
						}
						// The list is the caller's own object, so clearing it empties it for the
						// caller as well.
						resources.clear();

						handler.sendEmptyMessage(SL_CLEAR_SITE);
						// Set last and inside the lock, so a failure dialog that takes the lock
						// afterward sees the work as done.
						finished = true;
					}
				}

			} catch (InterruptedException e) {
				// An interrupt ends the thread with only a log entry; the unzip-failure path shows
				// its own dialog.
				logger.error(Util.expandException(e));

			} catch (Exception e) {
				logger.error(Util.expandException(e));

				// Errors rethrown after deleteFailed land here and show the IO failure dialog; no
				// version is saved, since the save block was never reached.
				handler.sendEmptyMessage(SL_DECOMPRESS_RES_UI_IO_FAILED);
			}
		}
	}
}
