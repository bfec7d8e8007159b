/*
 * Decides which resource version the client reports, asks the update server whether newer
 * resources exist, and routes the outcome through the shared main-thread Handler. onEntry picks
 * the version and starts the request. ConnectStreamProcessor parses the reply into update and
 * needUpdate, and ConnectCallback.doCompleted reads those two fields to post either
 * SL_DOWNLOAD_RES or SL_CLEAR_SITE. Network and parse failures are posted as message codes, which
 * showDialog turns into error dialogs whose confirm button posts SL_EXIT.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.cocos2dx.lua.AppActivity;

import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.json.PullUpdateService;
import proj.json.UpdateElement;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.HttpConnector;
import proj.ui.ConfirmDialog;
import proj.unions.package_info;
import proj.util.I18n;
import proj.util.Util;

public class CheckRESVersionState implements Constant, State {
	// 上下文对象
	private VerifyActivity context;
	// 主线程回调
	private Handler handler;
	// 日志对象
	private Logger logger;
	
	private GameApplication application;
	// 更新服务器返回的信息
	private UpdateElement update;
	/**
	 * Written only by the stream processor from the parsed reply, and read by
	 * ConnectCallback.doCompleted to choose between SL_DOWNLOAD_RES and SL_CLEAR_SITE.
	 */
	private boolean needUpdate;
	
	public CheckRESVersionState(VerifyActivity context
			, Handler handler
			, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		application = (GameApplication)context.getApplication();
		update = null;
		needUpdate = false;
	}

	@Override
	public void onEntry() {
		// The library version is sent as it is; only the resource version below may be replaced by
		// the package's own.
		String strLibraryVersion = String.valueOf(LibraryHelper.getInstance().getLibVersion());
		String strResourceVersion = String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());
		
		// A resource version of -1 is treated as no resources on the SD card, so the version from
		// the package properties is reported instead.
		if(strResourceVersion.equals("-1"))
		{
			// sdcard 无资源，用包内资源
			strResourceVersion = GameApplication.properties.getProperty("PackageResVer");
			logger.debug("sdcard havn't res, use package version:" + strResourceVersion);
		}
		else
		{
			// PackageResVer and the SD card version must both parse as decimal integers here, or
			// parseInt throws NumberFormatException before any request is made.
			int iResPackageVersion = Integer.parseInt(GameApplication.properties.getProperty("PackageResVer"));
			int iResSDCardVersion = Integer.parseInt(strResourceVersion);
			logger.debug("pacage res version is:" + iResPackageVersion);
			logger.debug("sdcard res version is:" + iResSDCardVersion);
			
			// Example: package 5 and SD card 3 gives 3 < 5, so the SD copy is deleted and "5" is
			// reported; SD card 7 keeps "7", and an equal version also keeps the SD card value.
			if (iResSDCardVersion < iResPackageVersion)
			{
				// sdcard 的版本比包内版本低，需要删除sdcard 的版本数据
				File deleteFileDir = new File(AppActivity.getSDPath() + File.separator + package_info.sd_card_save_path);
				
				logger.debug("sdcard's res is older than package, try to delete it : " + deleteFileDir.getAbsolutePath());
				
				if(deleteFileDir.exists())
				{
					logger.debug("sdcard files exist, try delete!");
					// Removes the whole save directory, so the older SD card files are gone once
					// the package version is reported.
					Util.deleteDir(deleteFileDir);
					logger.debug("sdcard files delete over.");
				}
				else
				{
					logger.debug("sdcard res diretory is not exist!");
				}
				
				logger.debug("use package res version");
				strResourceVersion = String.valueOf(iResPackageVersion);
			}
			else
			{
				logger.debug("sdcard res version is equal or large than package's");
			}
		}
		
		// Published for CheckFilesState as the version this check started from, after any fallback
		// to the package version.
		CheckFilesState.firstVer = strResourceVersion;
		
		// 请求服务器检测资源是否有新版本
		ConnectStreamProcessor processor = new ConnectStreamProcessor();
		processor.setLogger(logger);
		ConnectCallback callback = new ConnectCallback();
		// The texture compression bit mask (the TEXTURE_COMPRESS_* flags in Constant) comes from
		// the activity bundle and is sent to the server as a decimal number.
		long textureCompressMask = context.getBundle().getLong(
				BK_TEXTURE_COMPRESS_MASK);
		Util.getCompress(textureCompressMask);
		// CHECK_RES_URL names a template that is filled with these arguments in order; the device
		// model is URL-encoded because it can hold spaces and other characters that are not
		// allowed in a query.
		String url = application.getString(
				KEY_CHECK_RES_URL
				, application.getString(KEY_HOST_URL)
				, strLibraryVersion
				, strResourceVersion
				, Util.getIMEI(context)
				, URLEncoder.encode(Build.MODEL)
				, String.valueOf(Build.VERSION.SDK_INT)
				, application.getString(KEY_UNION_ID)
				, String.valueOf(textureCompressMask)
				, application.getString(KEY_UNION_ID)
				, "android");

		// Results arrive only through the processor, which parses the body, and the callback,
		// which reports setup, timeout and completion.
		HttpConnector.connect(url, processor, callback);
	}

	@Override
	public void onPause() {
		;
	}

	@Override
	public void onResume() {
		;
	}

	@Override
	public void onExit() {
		logger.debug("CheckRESVersionState.onExit");
		// Dismisses the waiting indicator shown for SL_CHECK_RES_VERSION_UI_CONNECTING; showDialog
		// also calls this before it builds an error dialog.
		WaitingHelper.getInstance().dimiss();
	}

	@Override
	public boolean handle(Message msg) {
		return false;
	}

	/**
	 * Builds the dialog for a UI message code, or logs a warning and returns null for an unknown
	 * id.
	 */
	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case SL_CHECK_RES_VERSION_UI_CONNECTING:
			dialog = WaitingHelper.getInstance().show();
			break;
		// A timeout and a disconnect share the same network-failure dialog.
		case SL_CHECK_RES_VERSION_UI_CONNECT_FAILED:
		case SL_DISCONNECTED:
			onExit();
			// Only the positive button acts, posting SL_EXIT; the negative handler just returns
			// true.
			ConfirmDialog connectDialog = new ConfirmDialog(context) {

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
			connectDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
			connectDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
			connectDialog.setMessage(I18n
					.c("confirm_dialog_content_failed_network"));
			connectDialog.setCancelable(false);
			dialog = connectDialog.create();
			break;
		case SL_CHECK_RES_VERSION_UI_PARSE_FAILED:
			// 解析版本文件出错，弹框忽略或者退出游戏
			onExit();
			// Same layout as the network-failure dialog; only the message text differs.
			ConfirmDialog parseDialog = new ConfirmDialog(context) {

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
			parseDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
			parseDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
			parseDialog.setMessage(I18n
					.c("confirm_dialog_content_failed_parse"));
			parseDialog.setCancelable(false);
			dialog = parseDialog.create();
			break;
		default:
			logger.warn("Unknown show dialog(" + id + ")");
		}

		return dialog;
	}

	// 流解析
	class ConnectStreamProcessor extends BaseStreamProcessor {
		/**
		 * Parses the whole server reply and returns true only when both parsing and the
		 * consistency check succeed. On any exception it posts
		 * SL_CHECK_RES_VERSION_UI_PARSE_FAILED itself and returns false.
		 */
		@Override
		public boolean process(InputStream is, OutputStream os, long offset,
				long length, Callback callback) {
			boolean result = false;

			try {
				update = PullUpdateService.parse(is);
				needUpdate = update.isNeedUpdate();
				check(update);
				// 0: 库，1: 资源
				int libNewestVersion = update
						.getNewestVersion(0);
				// The four version numbers are read only for the debug log below.
				int resNewestVersion = update
						.getNewestVersion(1);
				int libClientVersion = update
						.getClientVersion(0);
				int resClientVersion = update
						.getClientVersion(1);
				logger.debug("res needUpdate:" + needUpdate + ",newest:"
						+ libNewestVersion + "," + resNewestVersion
						+ ",client:" + libClientVersion + ","
						+ resClientVersion);
				result = true;
			} catch (Exception e) {
				logger.error("exception" + e.toString());
				handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_PARSE_FAILED);
			}

			return result;
		}

		private void check(UpdateElement update) throws Exception {
			// A reply that asks for an update but reports a file size of 0 is rejected, and the
			// catch block treats it as a parse failure.
			if (needUpdate && update.getFileSize() == 0) {
				throw new Exception("answer need update,but no file element");
			}
		}
	}

	// 连接回调
	class ConnectCallback implements Callback {
		@Override
		public void doSetup() {
			// Connection setup shows the waiting dialog.
			handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_CONNECTING);
		}

		@Override
		public void doTimeout() {
			logger.debug("timeout");
			// A timeout is routed to the network-failure dialog.
			handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_CONNECT_FAILED);
		}

		@Override
		public void doFailed() {
			// only after the processor failed to parse the answer, and it has shown 73 already
			logger.debug("failed");
		}

		@Override
		public void doRunning(int progress) {
			;
		}

		@Override
		public void doInsufficient() {
			;
		}

		/**
		 * Relies on update and needUpdate having been filled by the processor. The update element
		 * travels to the next step in the message bundle under BK_UPDATE_ELEMENT, which requires
		 * UpdateElement to be Serializable.
		 */
		@Override
		public void doCompleted() {
			// 需要更新则下载资源，否则清理现场
			if (needUpdate) {
				Message msg = handler
						.obtainMessage(SL_DOWNLOAD_RES);
				Bundle bundle = new Bundle();
				bundle.putSerializable(BK_UPDATE_ELEMENT, update);
				msg.setData(bundle);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(SL_CLEAR_SITE);
			}
		}
	}
}
