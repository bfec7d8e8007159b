/*
 * Asks the server whether the library or resources need an update and routes the flow on its
 * answer. onEntry records the current resource version in CheckFilesState.firstVer and builds a
 * query from the versions and device details. It then connects with ConnectStreamProcessor, which
 * parses the reply into update and needUpdate, and ConnectCallback, which reports progress and the
 * result. doCompleted reads those two fields, so it relies on the processor having run first.
 * Failures become message ids that showDialog turns into exit-only dialogs.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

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
import proj.util.I18n;
import proj.util.Util;

public class CheckLIBVersionState implements Constant, State {

	private VerifyActivity context;
	private Handler handler;
	private Logger logger;
	
	private GameApplication application;
	
	/**
	 * Filled in by ConnectStreamProcessor on the network path and read later by
	 * ConnectCallback.doCompleted.
	 */
	private boolean needUpdate;
	private UpdateElement update;
	
	public CheckLIBVersionState(VerifyActivity context, Handler handler, Logger logger){
		this.context = context;
		
		this.handler = handler;
		this.logger = logger;
		this.application = (GameApplication) context.getApplication();
		
		this.update = null;
		this.needUpdate = false;
		
	}
	
	@Override
	public void onEntry() {
		String libVersion = String.valueOf(LibraryHelper.getInstance().getLibVersion());
		String resVersion = String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());
		// Must happen before CheckFilesState is constructed, since that constructor reads firstVer
		// into its URL.
		CheckFilesState.firstVer = resVersion;
		/*connect to server*/
		ConnectStreamProcessor processor = new ConnectStreamProcessor();
		processor.setLogger(logger);
		ConnectCallback callback = new ConnectCallback();
		
		/*get url*/
		String host = application.getString(KEY_HOST_URL);
		String imei = Util.getIMEI(context);
		// The model name is URL-encoded because it may contain spaces or other characters not
		// allowed in a query.
		String model = URLEncoder.encode(Build.MODEL);
		String sdk = String.valueOf(Build.VERSION.SDK_INT);
		String unionid = application.getString(KEY_UNION_ID);
		
		long textureFlag = context.getBundle().getLong(BK_TEXTURE_COMPRESS_MASK);
		String texCompressMask = String.valueOf(textureFlag);
		Util.getCompress(textureFlag);
		String strPlatform = application.getString(KEY_UNION_ID);
		String strAndroid = "android";//写死的让服务器知道是android
		
		String url = application.getString(
				KEY_CHECK_LIB_URL,
				host,
				libVersion,resVersion,imei,
				model,sdk,strPlatform,texCompressMask,
				unionid,strAndroid
				);
		
		HttpConnector.connect(url, processor, callback);
	}
	
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onExit() {
		logger.debug("CheckLIBVersionState.onExit");
		// Dismisses the waiting dialog shown during the connection; showDialog also calls this
		// before showing a failure dialog.
		WaitingHelper.getInstance().dimiss();
	}


	@Override
	public boolean handle(Message msg) {
		return false;
	}
	
	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;
		
		switch(id){
			case SL_DISCONNECTED:/*cancel*/
		    case SL_CHECK_RES_VERSION_UI_CONNECT_FAILED:/*failed*/
		    	// Closes the waiting dialog first so the failure dialog is not stacked on top of
		    	// it.
		    	onExit();
				ConfirmDialog confirmDialog = new ConfirmDialog(context){
					@Override
					public boolean onClickNegative() {
						// Returning true from either button closes the dialog; only the positive
						// button also exits.
						return true;
					}
					@Override
					public boolean onClickPositive() {
						handler.sendEmptyMessage(SL_EXIT);
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_network"));
				// Not cancelable, so exiting through the positive button is the only way to leave
				// this dialog.
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();
				break;
		    case SL_CHECK_RES_VERSION_UI_CONNECTING:/*connect.....*/
		    	dialog = WaitingHelper.getInstance().show();
				break;
		    case SL_CHECK_RES_VERSION_UI_PARSE_FAILED:/*parse failed*/
		    	onExit();
				ConfirmDialog parseFailedDialog = new ConfirmDialog(context){
					@Override
					public boolean onClickNegative() {
						return true;
					}
					@Override
					public boolean onClickPositive() {
						handler.sendEmptyMessage(SL_EXIT);
						return true;
					}
				};
				parseFailedDialog.setPositiveString(I18n.c("confirm_dialog_positive"));
				parseFailedDialog.setTitle(I18n.c("confirm_dialog_title_failed"));
				parseFailedDialog.setMessage(I18n.c("confirm_dialog_content_failed_parse"));
				parseFailedDialog.setCancelable(false);
				dialog = parseFailedDialog.create();
				break;
			default:
				dialog = null;
				logger.warn("Unknown show dialog("+id+")");
		}
		
		return dialog;
	}
	
	class ConnectStreamProcessor extends BaseStreamProcessor{

		private void check(UpdateElement update)throws Exception{
			// An update answer with a zero file size is treated as a parse failure.
			if(needUpdate && update.getFileSize() == 0){
				throw new Exception("answer need update,but no file element");
			}
		}
		
		@Override
		public boolean process(
				InputStream is, OutputStream os,
				long start, long total,
				Callback callback
				) {
			/*parse response*/
			boolean result = false;
			try {
				// Both fields are set before check, so a check failure still leaves them assigned
				// but routes to the parse-failed dialog.
				update = PullUpdateService.parse(is);
				/*check*/
				needUpdate = update.isNeedUpdate();
				check(update);
				
				
				// Index 0 is read as the library version and 1 as the resource version; these
				// values are only logged.
				int libNewestVersion = update.getNewestVersion(0);
				int resNewestVersion = update.getNewestVersion(1);
				int libClientVersion  = update.getClientVersion(0);
				int resClientVersion  = update.getClientVersion(1);
				logger.debug("lib needUpdate:"+needUpdate+",newest:"+libNewestVersion+","+resNewestVersion+",client:"+libClientVersion+","+resClientVersion);
				// True only when both parsing and the check succeed; on failure the processor
				// posts the parse-failed id itself.
				result = true;
			} catch (Exception e) {
				logger.error("exception"+e.toString());
				handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_PARSE_FAILED);
			}
			
			return result;
		}
		
	}
	
	class ConnectCallback implements Callback{
		
		@Override
		public void doSetup() {
			handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_CONNECTING);			
		}

		@Override
		public void doRunning(int progress) {
		}

		@Override
		public void doTimeout() {
			logger.debug("timeout");
			// A timeout shows the same network-failure dialog as a disconnect.
			handler.sendEmptyMessage(SL_CHECK_RES_VERSION_UI_CONNECT_FAILED);			
		}

		@Override
		public void doFailed() {
			// only after the processor failed to parse the answer, and it has shown 73 already
			logger.debug("failed");
		}

		@Override
		public void doInsufficient() {
		}

		@Override
		public void doCompleted() {
			// An update goes to SL_DOWNLOAD_RES with the parsed element serialized in the bundle;
			// otherwise the flow moves to SL_CLEAR_SITE.
			if(needUpdate){
				Message msg = handler.obtainMessage(SL_DOWNLOAD_RES);
				Bundle bundle = new Bundle();
				bundle.putSerializable(BK_UPDATE_ELEMENT, update);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}else{
				handler.sendEmptyMessage(SL_CLEAR_SITE);
			}
		}
	}

}
