/*
 * Start-up state that asks the server whether the installed APK must be replaced. onEntry logs
 * device details, fills the configured check URL and starts an HTTP request.
 * ConnectStreamProcessor parses the reply into the shared fields needUpdate, url and
 * newestVersion. ConnectCallback turns the outcome into handler messages: a download request
 * carrying URL and version, a move on to the next step, or a failure code. showDialog builds the
 * waiting dialog and the non-cancelable error dialogs, whose confirm button sends SL_EXIT.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;

import com.elmebex.bc.taptap.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.json.FileElement;
import proj.json.PullUpdateService;
import proj.json.UpdateElement;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.HttpConnector;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class CheckAPKVersionState implements Constant, State {
	
    /**
     * Turns connection events into messages on the outer handler and reads the fields the
     * processor sets.
     */
    class ConnectCallback implements Callback {
        /**
         * Message to send on failure: 0 means a plain connection failure, and the processor sets
         * the parse-failure code.
         */
        private int m_iValue = 0;
        
        @Override
        public void doSetup() {
            // show the waiting dialog
            handler.sendEmptyMessage(SL_CHECK_APK_VERSION_UI_CONNECTING);
        }
        
        @Override
        public void doInsufficient() {
        }

        @Override
        public void doTimeout() {
            logger.debug("timeout");
            handler.sendEmptyMessage(SL_CHECK_APK_VERSION_UI_CONNECT_FAILED);
        }

        @Override
        public void doFailed() {
            logger.debug("failed");
            // A parse error recorded by the processor takes precedence over the generic
            // connection-failure message.
            if (0 == m_iValue) {
                handler.sendEmptyMessage(SL_CHECK_APK_VERSION_UI_CONNECT_FAILED);
            } else {
                handler.sendEmptyMessage(m_iValue);
            }
        }
        
        @Override
        public void doRunning(int ratio) {
        }

        @Override
        public void doCompleted() {
            // Reads needUpdate, url and newestVersion as the processor left them for this request.
            if (needUpdate) {
                logger.debug("need update");
                Message msg = handler.obtainMessage(SL_DOWNLOAD_APK);
                Bundle bundle = new Bundle();
                bundle.putString(BK_URL, url);
                bundle.putInt(BK_APK_DOWNLOAD_VERSION, newestVersion);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } else {
                logger.debug("needn't update");
                // Clearing the flag makes onExit leave the waiting dialog up while the flow moves
                // on to the next step.
                needDimissWaiting = false;
                handler.sendEmptyMessage(SL_APK_TO_LIB);
            }
        }

		public void setValue(int value) {
			m_iValue = value;
		}
    }

    class ConnectStreamProcessor extends BaseStreamProcessor {
        /**
         * Guards getFile(0) in process, because an update answer must carry a file element; it
         * reads the needUpdate field, so that field must be assigned first.
         */
        private void check(UpdateElement ue) throws Exception {
            if (needUpdate && ue.getFileSize() == 0) {
                throw new Exception("answer need update,but no file element");
            }
        }
        
        @Override
        public boolean process(InputStream in, OutputStream out, long hasRead, long contentLength, Callback callback) {
            boolean ret = false;
            try {
                UpdateElement ue = PullUpdateService.parse(in);
                if (ue == null)
                    throw new Exception("parse check apk version response failed!");

                needUpdate = ue.isNeedUpdate();
                check(ue);

                // url and newestVersion are only set when an update is needed, both from the file
                // element (UpdateElement tracks lib and res versions only); otherwise they keep
                // their constructor values.
                if (needUpdate) {
                    FileElement fe = ue.getFile(0);
                    url = fe.getUrl();
                    newestVersion = fe.getVersion();
                }
                
                // Only logged; it plays no part in the decision.
                int clientVersion = ue.getClientVersion(0);

                logger.debug("apk needUpdate:" + needUpdate + ",url:" + url
                        + ",newest:" + newestVersion + ",client:"
                        + clientVersion);
                // Reached only after the whole reply has been parsed and checked.
                ret = true;
            } catch (Exception e) {
                // The cast holds because onEntry passes a ConnectCallback, and the stored code
                // replaces the default failure message in doFailed.
                logger.error("exception:" + e.toString());
                // Returning false makes the callback's doFailed send 33 rather than 32.
                ((ConnectCallback) callback).setValue(SL_CHECK_APK_VERSION_UI_PARSE_FAILED);
            }
            return ret;
        }

    }

    private GameApplication application;
    private Handler handler;
    private Logger logger;
    private VerifyActivity context;
    private String url;
    private boolean needUpdate;
    private int newestVersion;
    /**
     * Whether onExit dismisses the shared waiting dialog; it stays true unless the check succeeds
     * without an update.
     */
    private boolean needDimissWaiting;
    /**
     * Last error dialog built; onResume shows it again.
     */
    private ConfirmDialog confirmDialog;
    
    public CheckAPKVersionState(VerifyActivity context, Handler handler
            , Logger logger) {
        this.context = context;
        this.handler = handler;
        this.logger = logger;
        this.application = (GameApplication) context.getApplication();

        url = null;
        needUpdate = false;
        // Stays -1 unless a response asks for an update.
        newestVersion = -1;
        needDimissWaiting = true;
        confirmDialog = null;
    }

	@Override
	public void onEntry() {		
        // These lines only log device and storage details; properties must already have been
        // loaded by GameApplication.onCreate.
        logger.debug("VersionCode:" + GameApplication.properties.getProperty("PackageApkVer"));
        logger.debug("VersionName:" + Util.getVersionName(context));
        logger.debug("IP:" + Util.getLocalIP());
        logger.debug("MAC:" + Util.getLocalMacAddress(context));
        logger.debug("DNS1:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).dns1));
        logger.debug("DNS2:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).dns2));
        logger.debug("GateWay:" + Formatter.formatIpAddress(Util.getDHCPInfo(context).gateway));
        logger.debug("IMEI:" + Util.getIMEI(context));
        logger.debug("IMSI:" + Util.getIMSI(context));
        String available = Util.getFormatSize(Util.getAvailableStore(Util.getSdCardPath()));
        String total = Util.getFormatSize(Util.getTotalStore(Util.getSdCardPath()));
        logger.debug("SD space:" + available + "/" + total);

        String ver = GameApplication.properties.getProperty("PackageApkVer");
        String code = Util.getIMEI(context);
        // URL-encoded because model names can contain spaces; the one-argument encode uses the
        // platform default charset.
        String model = URLEncoder.encode(Build.MODEL);
        String api = String.valueOf(Build.VERSION.SDK_INT);
        
        String platform = application.getString(KEY_UNION_ID);
        // Texture compression mask from the activity bundle, sent both as a decimal number and in
        // the form Util.getCompress gives.
        long texture_compress_mask = context.getBundle().getLong(BK_TEXTURE_COMPRESS_MASK);
        String texCompress = String.valueOf(texture_compress_mask);
        String speCompress = Util.getCompress(texture_compress_mask);

        String unionId = application.getString(KEY_UNION_ID);
        String hostUrl = application.getString(KEY_HOST_URL);
        // Arguments fill the template by position: {0} host, {1} APK version, {2} IMEI, {3} model,
        // {4} API level, {5} and {7} both the union id, {6} texture mask, {8} compression string.
        String baseUrl = application.getString(KEY_CHECK_APK_URL,
                hostUrl, ver, code, model, api, platform, texCompress, unionId, speCompress);

        ConnectStreamProcessor processor = new ConnectStreamProcessor();
        processor.setLogger(logger);
        ConnectCallback connCallback = new ConnectCallback();
        // The processor casts its callback to ConnectCallback, so this pairing must be kept.
        HttpConnector.connect(baseUrl, processor, connCallback);
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
        // Shows the error dialog again after the activity resumes, so the user still has to
        // confirm it.
        if (confirmDialog != null) {
            confirmDialog.show();
        }
	}

	@Override
	public void onExit() {
        logger.debug("CheckAPKVersionState.onExit");
        if (needDimissWaiting) {
            // Hides the same shared waiting dialog that showDialog displays for the connecting
            // message.
            WaitingHelper.getInstance().dimiss();
        }
	}

	@Override
	public boolean handle(Message msg) {
		// The state consumes no messages itself; false leaves them to the caller.
		return false;
	}

	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SL_CHECK_APK_VERSION_UI_CONNECTING:
			// waiting dialog
			dialog = WaitingHelper.getInstance().show();
			break;
		case SL_CHECK_APK_VERSION_UI_CONNECT_FAILED:
		case SL_DISCONNECTED:
			// network failure
            onExit();
			confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
                    // Clearing the field stops onResume from showing this dialog again once exit
                    // is requested.
                    confirmDialog = null;
                    handler.sendEmptyMessage(SL_EXIT);
					return true;
				}

				@Override
				public boolean onClickNegative() {
					return true;
				}
			};
			confirmDialog.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			confirmDialog.setTitle(context
					.getString(R.string.confirm_dialog_title_failed));
			// This text comes from I18n, while the other dialogs use string resources.
			confirmDialog.setMessage(I18n.c("confirm_dialog_content_failed_network"));
			// Not cancelable, so the user must answer it; the negative handler only returns true.
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case SL_CHECK_APK_VERSION_UI_PARSE_FAILED:
			// response parse failure
            onExit();
			confirmDialog = new ConfirmDialog(context) {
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
			confirmDialog.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			confirmDialog.setTitle(context
					.getString(R.string.confirm_dialog_title_failed));
			confirmDialog.setMessage(context
					.getString(R.string.confirm_dialog_content_failed_parse));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case SL_CHECK_APK_VERSION_OLD:
			// version too old
            onExit();
			confirmDialog = new ConfirmDialog(context) {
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
			confirmDialog.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			confirmDialog.setTitle(context
					.getString(R.string.confirm_dialog_title_failed));
			confirmDialog.setMessage(context
					.getString(R.string.confirm_dialog_content_version_old));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		case SL_CHECK_APK_VERSION_IN_BUILD:
			// version build mismatch
            onExit();
			confirmDialog = new ConfirmDialog(context) {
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
			confirmDialog.setPositiveString(context
					.getString(R.string.confirm_dialog_positive));
			confirmDialog.setTitle(context
					.getString(R.string.confirm_dialog_title_failed));
			confirmDialog.setMessage(context
					.getString(R.string.confirm_dialog_content_version_build));
			confirmDialog.setCancelable(false);
			dialog = confirmDialog.create();
			break;
		default:
			// Unknown ids get a warning and a null dialog.
			logger.warn("Unknown show dialog(" + id + ")");
			break;
		}
		
		return dialog;
	}

}
