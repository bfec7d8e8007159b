/*
 * Copies packaged assets to the SD card when AssetsHelper reports that the copy is still needed,
 * then hands over to SL_APK_TO_LIB. When no copy is needed, onEntry posts SL_APK_TO_LIB at once.
 * Otherwise a CopyThread copies from m_strSrc to m_strDst, and handle marks the assets as copied
 * on SL_APK_UNPACK_SUCESS or SL_APK_UNPACK_COULD_NOT_READ_ZIP before continuing.
 */
package proj.entry;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import proj.core.State;
import proj.view.ResUpdateView;

public class CopyAPK2SDCard implements Constant, State {
	//上下文信息
	private Context m_context = null;
	//资源访问控制
	private AssetManager m_assets = null;
	// 拷贝的源文件
	private String m_strSrc = null;
	//拷贝目的地
	private String m_strDst = null;
	
	//主线程回调
	private Handler m_handler = null;
	
	public CopyAPK2SDCard(Context _context, AssetManager _assets, Handler _handler,String _strSrc, String _strDst) {
		m_assets = _assets;
		m_strSrc = _strSrc;
		m_strDst = _strDst;
		m_handler = _handler;
		m_context = _context;
	}
	

	@Override
	public void onEntry() {
		// 准备拷贝assets
		if (AssetsHelper.getInstance().needCopyAssets()) {
			// 按需拷贝assets
			ResUpdateView.noticString = "首次进入游戏，资源解压中，请稍候 ... ";
			// Copying runs on its own thread, so onEntry returns as soon as the thread has
			// started.
			CopyThread thread = new CopyThread(m_assets,this,m_strSrc, m_strDst);
			thread.start();
		} else {
			// 无需拷贝
			m_handler.sendEmptyMessage(SL_APK_TO_LIB);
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
		
	}

	@Override
	public boolean handle(Message msg) {
		switch (msg.what) {
		// Success is recorded in AssetsHelper before the next step is posted.
		case SL_APK_UNPACK_SUCESS:
			// 替换库解压成功
			AssetsHelper.getInstance().setAssetsCopied(true);
			m_handler.sendEmptyMessage(SL_APK_TO_LIB);
			break;
		// An unreadable zip is still recorded as copied, and the flow continues just as it does on
		// success.
		case SL_APK_UNPACK_COULD_NOT_READ_ZIP:
			// 替换库解析失败
			// 继续游戏
			AssetsHelper.getInstance().setAssetsCopied(true);
			m_handler.sendEmptyMessage(SL_APK_TO_LIB);
			break;
		default:
			break;
		}
		// Returns true for every message, including ones it does not act on.
		return true;
	}

	@Override
	public Dialog showDialog(int id) {
		return null;
	}
}
