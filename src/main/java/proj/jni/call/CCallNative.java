/*
 * Forwards calls from Java into native code, identified by a function ID plus up to four
 * arguments. Every int and float overload converts its arguments with String.valueOf, so the
 * native side only ever receives strings, and the overload chosen depends solely on the argument
 * count. Each overload returns the native function's int result unchanged. The constants name
 * function IDs for this direction only: 2, for example, is FUNCTION_SDK_NAME here but LogError in
 * JniCallers, which is looked up separately by CCallAndroid.
 */
package proj.jni.call;

public class CCallNative {
	public static final int FUNCTION_SDK_NAME = 2;
	public static final int FUNCTION_UNION_ID = 3;
	public static final int FUNCTION_PAY_SUCC = 4;
	public static final int FUNCTION_WXTOKEN_REFRESH = 5;
	public static final int FUNCTION_NET_STATE_CHANGE = 6;
	public static final int FUNCTION_SET_URL = 7;
	public static final int FUNCTION_SET_APK_VERSION = 10;
	public static final int FUNCTION_SET_RES_VERSION = 11;
	public static final int FUNCTION_SET_LIB_VERSION = 12;
	public static final int FUNCTION_SET_HOST_URL = 13;
	public static final int FUNCTION_SET_APK_URL = 14;
	public static final int FUNCTION_SET_LIB_URL = 15;
	public static final int FUNCTION_SET_RES_URL = 16;
	public static final int FUNCTION_SET_UNION_NAME = 17;

	public static final int FUNCTION_DCIM_PATH = 18;

	public static final int FUNCTION_LOGIN_TO_GAME = 1002;

	/**
	 * With no arguments, this goes to callFunction; every other count selects the callFunctionN
	 * whose N equals the number of arguments.
	 */
	public static int callNative(int _iFunctionID) {
		return callFunction(_iFunctionID);
	}

	public static int callNative(int _iFunctionID, String _arg1) {
		return callFunction1(_iFunctionID, _arg1);
	}

	public static int callNative(int _iFunctionID, String _arg1, String _arg2) {
		return callFunction2(_iFunctionID, _arg1, _arg2);
	}

	public static int callNative(int _iFunctionID, String _arg1, String _arg2,
			String _arg3) {
		return callFunction3(_iFunctionID, _arg1, _arg2, _arg3);
	}

	public static int callNative(int _iFunctionID, String _arg1, String _arg2,
			String _arg3, String _arg4) {
		return callFunction4(_iFunctionID, _arg1, _arg2, _arg3, _arg4);
	}

	public static int callNative(int _iFunctionID, int _arg1) {
		// For example, callNative(FUNCTION_SET_RES_VERSION, 37) passes ID 11 and the string "37".
		return callFunction1(_iFunctionID, String.valueOf(_arg1));
	}

	public static int callNative(int _iFunctionID, int _arg1, int _arg2) {
		return callFunction2(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2));
	}

	public static int callNative(int _iFunctionID, int _arg1, int _arg2,
			int _arg3) {
		return callFunction3(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2), String.valueOf(_arg3));
	}

	public static int callNative(int _iFunctionID, int _arg1, int _arg2,
			int _arg3, int _arg4) {
		return callFunction4(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2), String.valueOf(_arg3),
				String.valueOf(_arg4));
	}

	public static int callNative(int _iFunctionID, float _arg1) {
		// Float text follows Java formatting, so 1.5f becomes "1.5" and 1.0f becomes "1.0", not
		// "1".
		return callFunction1(_iFunctionID, String.valueOf(_arg1));
	}

	public static int callNative(int _iFunctionID, float _arg1, float _arg2) {
		return callFunction2(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2));
	}

	public static int callNative(int _iFunctionID, float _arg1, float _arg2,
			float _arg3) {
		return callFunction3(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2), String.valueOf(_arg3));
	}

	public static int callNative(int _iFunctionID, float _arg1, float _arg2,
			float _arg3, float _arg4) {
		return callFunction4(_iFunctionID, String.valueOf(_arg1),
				String.valueOf(_arg2), String.valueOf(_arg3),
				String.valueOf(_arg4));
	}

	/**
	 * These are bound by JNI to functions in a loaded native library; calling one before that
	 * library is loaded throws UnsatisfiedLinkError.
	 */
	private static native int callFunction(int _iFunctionID);

	private static native int callFunction1(int _iFunctionID, String _arg1);

	private static native int callFunction2(int _iFunctionID, String _arg1,
			String _arg2);

	private static native int callFunction3(int _iFunctionID, String _arg1,
			String _arg2, String _arg3);

	private static native int callFunction4(int _iFunctionID, String _arg1,
			String _arg2, String _arg3, String _arg4);
}
