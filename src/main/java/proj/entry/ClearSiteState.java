/*
 * Deletes each entry that Util.fileList returns for the application's update path, then posts
 * SL_GAME, so the game step is posted only after the deletion loop has run.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import proj.activity.VerifyActivity;
import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.util.Util;

public class ClearSiteState implements Constant, State {
	private GameApplication application;
	// 主线程回调
	private Handler handler;
	// 日志对象
	private Logger logger;
	
	public ClearSiteState(VerifyActivity context
			, Handler handler
			, Logger logger) {
		this.application = (GameApplication)context.getApplication();
		this.handler = handler;
		this.logger = logger;
	}

	@Override
	public void onEntry() {
		String path = application.getUpdatePath();
		String[] files = Util.fileList(path);
		// A null listing skips deletion and still moves on to SL_GAME.
		if (null != files) {
			for (String file : files) {
				logger.debug("delete dir:" + file);
				// Util.deleteDir is used for every listed entry.
				Util.deleteDir(new File(file));
			}
		}
		// 清理完毕
		handler.sendEmptyMessage(SL_GAME);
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
		logger.debug("ClearSiteState.onExit");
	}

	@Override
	public Dialog showDialog(int id) {
		return null;
	}

	@Override
	public boolean handle(Message msg) {
		return false;
	}
}
