/*
 * Shows and clears a "connecting" notice by setting ResUpdateView's static notice text; show also
 * sets state 0 and returns null instead of a Dialog, and dimiss only empties the text.
 */
package proj.entry;

import android.app.Activity;
import android.app.Dialog;

import proj.util.I18n;
import proj.view.ResUpdateView;

public class WaitingHelper {
	private static WaitingHelper instance = null;
	private static Activity context = null; 

	public static void setContext(Activity context) {
		WaitingHelper.context = context; 
	}

	private WaitingHelper() {

	}

	public static WaitingHelper getInstance() {
		if (null == instance) {
			instance = new WaitingHelper();
		}
		return instance;
	}
 
	public Dialog show() {
		ResUpdateView.noticString =  I18n.c("confirm_dialog_content_connecting");
		ResUpdateView.setState(0);
		// Callers receive null here, so they must not use the result as a Dialog.
		return null;
	}

	public void dimiss() {
	  
		ResUpdateView.noticString = "";
	}
}
