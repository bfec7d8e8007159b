/*
 * Downloads a newer game APK once the player confirms, resumes a partial download, then asks for
 * it to be installed. onEntry posts a message code whose case in showDialog builds the confirm
 * dialog. Its positive button builds a DownloadEntity, then either reports completion at once or
 * hands a DownloadStreamProcessor and a DownloadCallback to RetryBrokenHttpConnector. The
 * processor writes bytes into the entity's temp file and renames it to the real path once the
 * entity reports finished, while the callback turns events into handler messages. The callbacks
 * post failure messages only while the shared confirmDialog field is null, and onExit clears
 * runnable to stop the read loop.
 */
package proj.entry;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elmebex.bc.taptap.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.exception.NotEnoughSpaceException;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.DownloadEntity;
import proj.net.RetryBrokenHttpConnector;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.view.ResUpdateView;

/**
 *
 * <br><b>ClassName:</b> DownloadAPKState
 * <br><b>Description:</b> 下载游戏APK更新<br>
 *
 */
public class DownloadAPKState implements State, Constant {
	private GameApplication application;
	private Activity context;
	private Handler handler;
	private Logger logger;
	/**
	 * Checked after every read in the download loop, so clearing it in onExit ends the download
	 * after the current chunk.
	 */
	private boolean runnable;
	private ProgressDialog progressDialog;
	private String url;
	private DownloadEntity entity;
	private int newestVersion;

	/**
	 * Zero-length array used only as a monitor object guarding progressDialog in onExit.
	 */
	private byte[] progressLock = new byte[0];
	private int progress;
	/**
	 * Non-null while a confirm dialog built by showDialog is open; the callbacks skip posting
	 * failure messages in that case so a second dialog is not stacked on it.
	 */
	private ConfirmDialog confirmDialog;

	public DownloadAPKState(Activity context, int newestVersion, String url,
			Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = (GameApplication) context.getApplication();

		this.runnable = true;
		this.progressDialog = null;

		this.url = url;
		this.entity = null;

		this.newestVersion = newestVersion;
		this.confirmDialog = null;
	}

	/**
	 * The download does not start here; it starts only from the positive button of the dialog
	 * built for this message code.
	 */
	public void onEntry() {
	    handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_TIP);
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Also called from the failure cases of showDialog, so a failing download is stopped before
	 * its error dialog is shown.
	 */
	public void onExit() {
		synchronized (progressLock) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		runnable = false;
	}

	/**
	 * Returns false for every message, leaving all handling to the handler and showDialog.
	 */
	public boolean handle(Message message) {
		return false;
	}

    /**
     * Streams the HTTP body into the entity's temp file at the offset the connector passes as
     * start, which makes resumed downloads append rather than overwrite.
     */
    class DownloadStreamProcessor extends BaseStreamProcessor {
        private static final int BUFFER_SIZE = 2048;

        /**
         * Returns true only when the stream ended with the entity finished and the rename
         * succeeded; every exception path has already posted its own error message before
         * returning false.
         */
        @Override
        public boolean process(InputStream is, OutputStream os, long start, long size,
                Callback callback) {
            RandomAccessFile raf = null;
            boolean success = false;
            byte[] buffer = new byte[BUFFER_SIZE];

            int writeTime = 0;

            // each catch below sends its own failure dialog (43, 45, 46): doFailed then adds none
            ((DownloadCallback) callback).failed = true;
            try {
                // The free-space check is made against size before the temp file is opened, so no
                // partial file is created when storage is short.
                if (!Util.hasEnoughStore(size)) {
                    throw new NotEnoughSpaceException("sd card has no enough space for:"
                            + Util.getFormatSize(size));
                }

                File file = new File(entity.getTempPath());
                raf = new RandomAccessFile(file, "rw");
                // Seeking to start keeps bytes already on disk from an earlier partial download.
                raf.seek(start);

                // The loop ends on end of stream (-1) or when onExit clears runnable; a stop
                // through runnable still leaves the temp file in place for a later resume.
                progress = 0;
                int count = -1;
                do {
                    try {
                        count = is.read(buffer);
                    } catch (IOException e) {
                        // Read errors are rethrown as NetworkErrorException so the network message
                        // is posted instead of the IO one; write errors on raf stay IOException.
                        throw new NetworkErrorException(e);
                    }

                    if (count > 0) {
                        raf.write(buffer, 0, count);
                        entity.addDownloadedSize(count, false);
                        // Progress is reported on the first write and then every 50th; with a
                        // 2048-byte buffer that is at most 102,400 bytes between updates.
                        if (writeTime % 50 == 0) {
                            // 一定次数更新进度，UI通知目前进度
                            progress = (int) (entity.getDownloadedSize() * 100l / size);
                            callback.doRunning(progress);
                        }
                        writeTime++;
                    }
                } while (count != -1 && runnable);

                logger.debug("write apk successfully:" + entity.getTempName() + "("
                        + Util.getFormatSize(size) + ")");
                ((DownloadCallback) callback).failed = false;
            } catch (final NetworkErrorException e) {
                logger.error(e.getMessage());
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_CONNECT_FAILED);
                return false;
            } catch (final FileNotFoundException e) {
                logger.error(e.toString());
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_FAILED);
                return false;
            } catch (final IOException e) {
                logger.error(e.toString());
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_FAILED);
                return false;
            } catch (final NotEnoughSpaceException e) {
                logger.error(e.getMessage());
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_INSUFFICIENT);
                return false;
            } catch (final Exception e) {
                logger.error(e.toString());
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_FAILED);
                return false;
            } finally {
                // The file is closed on every path, including the early returns from the catch
                // blocks.
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                    logger.error(e.toString());
                }
            }

            // A loop stopped by runnable leaves the entity unfinished, so no rename happens and
            // false is returned.
            if (entity.finished()) {
                success = rename();
                if (!success) {
                    handler.sendEmptyMessage(SL_DOWNLOAD_RES_UI_IO_FAILED);
                }
            }

            return success;
        };
    }

    /**
     * Turns connector and processor events into handler messages.
     */
    class DownloadCallback implements Callback {
        /**
         * Once set, later doFailed or doInsufficient calls post nothing, so each failure produces
         * at most one message from these two methods.
         */
        private boolean failed = false;

        public void doSetup() {
            handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_PROGRESS);
        }

        public void doTimeout() {
            // Unlike doFailed, timeouts do not check or set failed, so each timeout with no open
            // dialog posts a message.
            if (confirmDialog == null) {
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_CONNECT_FAILED);
            }
        }

        @Override
        public void doInsufficient() {
            if (failed) {
                return;
            }
            failed = true;
            if (confirmDialog == null) {
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_INSUFFICIENT);
            }
        }

        public void doFailed() {
            if (failed) {
                return;
            }
            failed = true;
            if (confirmDialog == null) {
                handler.sendEmptyMessage(SL_DOWNLOAD_APK_UI_IO_FAILED);
            }
        }

        public void doRunning(int progress) {
            // The percentage travels in a Bundle under BK_PROGRESS.
            Message msg = handler.obtainMessage(SL_DOWNLOAD_APK_UI_UPDATE_PROGRESS);
            Bundle bundle = new Bundle();
            bundle.putInt(BK_PROGRESS, progress);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }

        public void doCompleted() {
            // Passes the final path, not the temp path, so it must only be called after rename
            // succeeded or when the file was already complete.
            Message msg = handler.obtainMessage(SL_INSTALL_APK);
            Bundle bundle = new Bundle();
            bundle.putString(BK_APK_PATH, entity.getRealPath());
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

	/**
	 * Moves the finished temp file onto the real path, removing any older file there first so
	 * renameTo has no existing target.
	 */
	private boolean rename() {
	    File temp = new File(entity.getTempPath());
	    File real = new File(entity.getRealPath());
	    if (real.exists()) {
	        real.delete();
	    }
	    boolean success = true;
	    if (!temp.renameTo(real)) {
	        success = false;
	        logger.error("rename apk from:" + entity.getTempName() + " to:"
	                + entity.getRealName() + " failed");
	    } else {
	        logger.debug("rename apk from:" + entity.getTempName() + " to:"
	                + entity.getRealName());
	    }
	    return success;
	}

    /**
     * Returns an AlertDialog for the confirm cases and null for the two progress cases, which only
     * update the static state of ResUpdateView, and for unknown ids.
     */
    public Dialog showDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
        case SL_DOWNLOAD_APK_UI_TIP:
            confirmDialog = new ConfirmDialog(context) {
                public boolean onClickPositive() {
                    // Cleared before the download starts so callback failures are not suppressed
                    // by this closing dialog.
                    confirmDialog = null;
                    DownloadCallback callback = new DownloadCallback();
                    // The update directory depends on the game path and the newest version, so
                    // each version downloads into its own directory.
                    String dir = application.getString(KEY_UPDATE_DIR,
                            application.getGamePath(), String.valueOf(newestVersion));
                    // The file name is the last path segment of the download URL.
                    String name = new File(url).getName();
                    new File(dir).mkdirs();
                    entity = new DownloadEntity(url, dir, name);
                    // A complete real file skips the network and goes straight to the install
                    // message.
                    if (entity.isAlreadyDownloaded()) {
                        logger.debug(entity.getRealName() + " already downloaded("
                                + entity.getFullSize() + "), skip it!");
                        callback.doCompleted();
                    } else {
                        // For a partial download the temp file's length is added to the entity
                        // before connecting.
                        if (entity.isDownloading()) {
                            File file = new File(entity.getTempPath());
                            entity.addDownloadedSize(file.length(), true);
                            logger.debug(entity.getRealName() + " is downloading("
                                    + entity.getDownloadedSize() + "), continue it!");
                        }
                        DownloadStreamProcessor processor = new DownloadStreamProcessor();
                        processor.setLogger(logger);
                        RetryBrokenHttpConnector.connect(entity, processor, callback);
                    }
                    return true;
                }

                public boolean onClickNegative() {
                    return true;
                }
            };
            confirmDialog.setPositiveString(context
                    .getString(R.string.confirm_dialog_positive));
            confirmDialog.setTitle(context.getString(R.string.confirm_dialog_title_update_apk));
            confirmDialog.setMessage(context
                    .getString(R.string.confirm_dialog_content_update_apk));
            confirmDialog.setCancelable(false);
            dialog = confirmDialog.create();
            break;
        case SL_DOWNLOAD_APK_UI_PROGRESS:
            // State 0 shows the title and an empty progress text before any bytes arrive.
            ResUpdateView.setState(0);
            ResUpdateView.noticString = context.getString(
                    R.string.progress_dialog_title_download_apk, newestVersion + "");
            ResUpdateView.updateBarString = context.getString(
                    R.string.progress_dialog_content_download, "", "", "");
            break;
        case SL_DOWNLOAD_APK_UI_UPDATE_PROGRESS:
            // State 1 redraws the bar from the entity's current counters rather than from the
            // bundled percentage.
            ResUpdateView.setState(1);
            ResUpdateView.updateLoading(entity);
            break;
        case SL_DISCONNECTED:
        case SL_DOWNLOAD_APK_UI_CONNECT_FAILED:
        case SL_DOWNLOAD_APK_UI_IO_FAILED:
            // Stops the download before the error dialog appears; its positive button posts
            // SL_EXIT.
            onExit();
            confirmDialog = new ConfirmDialog(context) {
                public boolean onClickPositive() {
                    confirmDialog = null;
                    handler.sendEmptyMessage(SL_EXIT);
                    return true;
                }

                public boolean onClickNegative() {
                    return true;
                }
            };
            confirmDialog.setPositiveString(context
                    .getString(R.string.confirm_dialog_positive));
            confirmDialog.setTitle(context.getString(R.string.confirm_dialog_title_failed));
            // The network failure text is chosen for these two literal ids; every other id
            // reaching here gets the IO failure text.
            if (id == 43 || id == -2) {
                confirmDialog.setMessage(I18n
                        .c("confirm_dialog_content_failed_network"));
            } else {
                confirmDialog
                        .setMessage(context.getString(R.string.confirm_dialog_content_failed_io));
            }
            confirmDialog.setCancelable(false);
            dialog = confirmDialog.create();
            break;
        case SL_DOWNLOAD_APK_UI_IO_INSUFFICIENT:
            // Same stop-then-exit flow as the other failures, with the insufficient-storage
            // message.
            onExit();
            confirmDialog = new ConfirmDialog(context) {
                public boolean onClickPositive() {
                    confirmDialog = null;
                    handler.sendEmptyMessage(SL_EXIT);
                    return true;
                }

                public boolean onClickNegative() {
                    return true;
                }
            };
            confirmDialog.setPositiveString(context
                    .getString(R.string.confirm_dialog_positive));
            confirmDialog.setTitle(context.getString(R.string.confirm_dialog_title_failed));
            confirmDialog.setMessage(context
                    .getString(R.string.confirm_dialog_content_failed_io_insufficient));
            confirmDialog.setCancelable(false);
            dialog = confirmDialog.create();
            break;
        default:
            logger.warn("Unknown show dialog(" + id + ")");
            break;
        }
        return dialog;
    }
}
