/*
 * Dispatches a call by numeric function ID to the IJniCall handler registered for it from
 * JniCallers, passing a cached activity context. Every failure is reported as a returned message
 * string rather than a thrown exception.
 */
package proj.jni.call;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lua.AppActivity;

public class CCallAndroid {
	private static Context context = null;
	private final static Map<Integer, IJniCall> caller = new HashMap<Integer, IJniCall>();

	static {
		for (JniCallers jniCallers : JniCallers.values()) {
			// A constant whose handler failed to instantiate maps to null, so its ID later yields
			// the "Can not found" message.
			caller.put(jniCallers.getFuncID(), jniCallers.getCaller());
		}
	}

	public static String callAndroid(int funcID, String jsonInfo, String backName,
			String backFunction) {
		if (context == null) {
			// Fetched on first use and cached; if it comes back null, the next call tries again.
			context = AppActivity.getContext();

			if (context == null) {
				return "Got null context from AppActivity";
			}
		}

		IJniCall iJniCall = caller.get(funcID);
		if (iJniCall == null) {
			return "Can not found such jni caller for funcID " + funcID;
		}

		String result = null;

		try {
			result = iJniCall.doCall(context, jsonInfo, backName, backFunction);
		} catch (Exception e) {
			// The exception's details are dropped; only the function ID appears in the returned
			// text.
			result = "Error occured while executing jni caller " + funcID + "\n";
		}

		return result;
	}
}
