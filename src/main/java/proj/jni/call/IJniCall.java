/*
 * Contract for handlers that CCallAndroid looks up by function ID.
 */
package proj.jni.call;

import android.content.Context;

public interface IJniCall {
	String doCall(Context context, String jsonInfo, String backName, String backFunction);
}
