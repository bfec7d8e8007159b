/*
 * A singleton broadcast receiver that watches connectivity changes and posts status messages to a
 * static Handler. register records the current wifi and mobile state without sending anything,
 * then subscribes to connectivity broadcasts. Each broadcast sends SL_DISCONNECTED for every
 * network that went from connected to disconnected, then one summary message for the networks now
 * connected. setHandler and setLogger must be called before register, since state changes log and
 * broadcasts post through them.
 */
package proj.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import proj.debug.Logger;
import proj.entry.Constant;

public class NetworkMonitor extends BroadcastReceiver implements Constant {
	
	private static NetworkMonitor instance = null;
	private static Handler handler = null;
	private static Logger logger = null;
	
	public static void setHandler(Handler handler) {
		NetworkMonitor.handler = handler;
	}
	
	public static void setLogger(Logger logger) {
		NetworkMonitor.logger = logger;
	}
	
	private ConnectState wifiState = new ConnectState();//wifi状态
	private ConnectState mobiState = new ConnectState();//移动网络状态
	private boolean registered = false;
	
	/**
	 * Remembers the last seen connected flag for one network type so that only transitions are
	 * reported.
	 */
	class ConnectState {
		private boolean curr = false;//当前状态
		boolean setState(boolean on) {//设置新的联网状态，状态改变时返回true
			logger.debug("curr:" + curr + ",new:" + on);
			boolean changed;
			if (curr == on) {
				changed = false;
			} else {
				curr = on;
				changed = true;
			}
			return changed;
		}
	}
	
	private NetworkMonitor() {
	}
	
	public static NetworkMonitor getInstance() {
		if (instance == null) {
			instance = new NetworkMonitor();
		}
		return instance;
	}
	
	/**
	 * The registered flag makes repeated calls do nothing and pairs each registerReceiver with at
	 * most one unregisterReceiver.
	 */
	public void register(Context context) {
		if (!registered) {
			// 设置接收广播信号类型
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			ConnectivityManager conMan = (ConnectivityManager) 
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// 设置是否使用wifi
			if (wifi != null) {
				// Seeding the state here means the first broadcast reports a disconnect only if
				// the network was connected at registration.
				wifiState.setState(wifi.isConnected());
			}
	
			// 设置是否使用手机网络
			if (mobile != null) {
				mobiState.setState(mobile.isConnected());
			}
			
			context.registerReceiver(this, filter);
			registered = true;
		}
	}
	
	public void unregister(Context context) {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager conMan = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// 设置是否使用wifi
		if (wifi != null) {
			if (wifi.isConnected()) {
				logger.debug("wifi connected");
			} else {
				logger.debug("wifi disconnected");
			}
			// Only a connected-to-disconnected transition sends SL_DISCONNECTED; a new connection
			// shows up only in the summary message below.
			if (wifiState.setState(wifi.isConnected())) {
				if (!wifi.isConnected()) {
					logger.debug("wifi SL_DISCONNECTED");
					handler.sendEmptyMessage(SL_DISCONNECTED);
				}
			}
		}

		// 设置是否使用手机网络
		if (mobile != null) {
			if (mobile.isConnected()) {
				logger.debug("mobile connected");
			} else {
				logger.debug("mobile disconnected");
			}
			if (mobiState.setState(mobile.isConnected())) {
				if (!mobile.isConnected()) {
					logger.debug("mobile SL_DISCONNECTED");
					handler.sendEmptyMessage(SL_DISCONNECTED);
				}
			}
		}
		
		boolean bWifiAvailable = false;
		boolean bMobileAvailable = false;
		// A null NetworkInfo, as returned for a network type the device lacks, counts as not
		// connected.
		if (wifi != null)
			bWifiAvailable = wifi.isConnected();
		if (mobile != null)
			bMobileAvailable = mobile.isConnected();

		// Maps the two flags to one message: both connected give SL_NET_WIFI_3G, wifi alone
		// SL_NET_WIFI, mobile alone SL_NET_3G and neither SL_NET_NULL.
		if (bWifiAvailable) {
			if (bMobileAvailable)
				handler.sendEmptyMessage(SL_NET_WIFI_3G); // wifi和mobile网络均可访问
			else
				handler.sendEmptyMessage(SL_NET_WIFI); // wifi网络可访问
		} else {
			if (bMobileAvailable)
				handler.sendEmptyMessage(SL_NET_3G); // mobile网络可访问
			else
				handler.sendEmptyMessage(SL_NET_NULL); // 网络不可访问
		}
	}
	
}
