/*
 * Handles two game-level native requests. One switches the current activity between sensor-driven
 * portrait and sensor-driven landscape. The other passes a saved image path to
 * AppActivity.scanSaveImage. Each handler returns an empty string.
 */
package proj.jni.call.impl;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import org.cocos2dx.lua.AppActivity;

import proj.jni.call.IJniCall;

public class GameCommonCaller // 游戏公共相关的调用
{
	// ==============================================================================================
	static final int GAME_COMMON_BASE = 300;
	
	/**
	 * Each id is the base plus an offset, so SCREEN_LOOK is 301 and SCAN_FILE is 302.
	 */
	public static final int SCREEN_LOOK = GAME_COMMON_BASE + 1;
	public static final int SCAN_FILE = GAME_COMMON_BASE + 2;
	
	// ==============================================================================================
	public static class CScrrenLook implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so "false", "1" or
			// null all select landscape.
			Boolean bProtrait = Boolean.valueOf(_strJosnInfo);
			Activity act = AppActivity.getActivity();
			// With no current activity the request is ignored and still returns an empty string.
			if (act != null)
			{
				if (bProtrait)
				{
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				else
				{
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
			}
			
			return s_strEmpty;
		}
	}
	
	// ==============================================================================================
	public static class CScanFile implements IJniCall
	{
		@Override
		public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
		{
			AppActivity.scanSaveImage(_strJosnInfo);
			return s_strEmpty;
		}
	}
	
	// =============================================================================================
	private static final String s_strEmpty = "";
}
