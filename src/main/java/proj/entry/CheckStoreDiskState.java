/*
 * Checks whether the SD card can be used before the copy step. When Util.isSDCardAvailable reports
 * false, it posts SL_CHECK_STORE_DISK_UI_NONE, whose dialog lets the player exit through SL_EXIT;
 * otherwise it posts SL_COPY_ASSETS. Pause, resume and incoming messages are ignored.
 */
package proj.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elmebex.bc.taptap.R;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.Util;

public class CheckStoreDiskState implements State, Constant {
	private Context context;
	// 主线程回调
	private Handler handler;
	// 日志对象
	private Logger logger;

	// 对话框
	private Dialog dialog;

	public CheckStoreDiskState(Context context, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.dialog = null;
	}

	@Override
	public void onEntry() {
		// 检测SD卡是否可用
		if (!Util.isSDCardAvailable()) {
			// 出错
			handler.sendEmptyMessage(SL_CHECK_STORE_DISK_UI_NONE);
		} else {
			logger.debug("SD Error");
			handler.sendEmptyMessage(SL_COPY_ASSETS);
		}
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
		;
	}

	@Override
	public boolean handle(Message msg) {
		return false;
	}

	@Override
	public Dialog showDialog(int id) {
		// This local variable shadows the field, and the field keeps a reference to the last
		// dialog built.
		Dialog dialog = null;
		switch (id) {
		case SL_CHECK_STORE_DISK_UI_NONE:
			// 弹框忽略或者退出游戏
			ConfirmDialog confirmDialog = new ConfirmDialog(context) {
				@Override
				public boolean onClickPositive() {
					// Confirming posts SL_EXIT; the negative handler only returns true.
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
					.getString(R.string.confirm_dialog_title_sd));
			confirmDialog.setMessage(context
					.getString(R.string.confirm_dialog_content_sd));
			confirmDialog.setCancelable(false);
			this.dialog = confirmDialog.create();
			dialog = this.dialog;
			break;
		default:
			logger.warn("Unknown show dialog(" + id + ")");
		}
		return dialog;
	}
}
