/*
 * Checks for an active network on entry. If there is one, it moves on to SL_CHECK_STORE_DISK.
 * Otherwise it asks for a non-cancelable dialog whose negative button sends SL_EXIT. The created
 * dialog is kept in a field so onExit can dismiss it when the state is left.
 */
package proj.entry;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import proj.core.State;
import proj.debug.Logger;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;

public class CheckNetworkState implements State, Constant {

	private Context context;
	private Handler handler;
	private Logger logger;
	
	/**
	 * Holds the only dialog this state creates, so onExit can close it.
	 */
	private Dialog dialog;
	
	public CheckNetworkState(Context context, Handler handler, Logger logger){
		this.context = context;
		
		this.handler = handler;
		this.logger = logger;
		
		this.dialog = null;
	}
	
	@Override
	public void onEntry() {
		if(!Util.isNetworkAvailable(context)){
			handler.sendEmptyMessage(SL_CHECK_NETWORK_UI_SETTING);
		}else{
			logger.debug("网络设备正常");
			handler.sendEmptyMessage(SL_CHECK_STORE_DISK);
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onExit() {
		if(dialog != null){
			logger.debug("dialog.dismiss():"+dialog.isShowing());
			dialog.dismiss();
			// Cleared so a second onExit does not dismiss the same dialog again.
			dialog = null;
		}
	}

	@Override
	public boolean handle(Message msg) {
		return false;
	}
	
	@Override
	public Dialog showDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case SL_CHECK_NETWORK_UI_SETTING:
				ConfirmDialog confirmDialog = new ConfirmDialog(context){
					@Override
					public boolean onClickNegative() {
						handler.sendEmptyMessage(SL_EXIT);
						return true;
					}
					@Override
					public boolean onClickPositive() {
						// Returning true just closes the dialog without sending any message.
						return true;
					}
				};
				confirmDialog.setNegativeString(I18n.c("confirm_dialog_negetive"));
				confirmDialog.setTitle(I18n.c("confirm_dialog_title_network"));
				confirmDialog.setMessage(I18n.c("confirm_dialog_content_network"));
				confirmDialog.setCancelable(false);
				// Stored in the field as well as returned, so onExit can dismiss it later.
				this.dialog = confirmDialog.create();
				dialog = this.dialog;
				break;
		default:
			dialog = null;
			logger.warn("Unknown show dialog(" + id + ")");
		}

		return dialog;
	}
	
	public String toString(){
		return "CheckNetworkState:"+super.toString();
	}

}
