/*
 * Prints the text it receives to standard output and returns an empty string, ignoring the other
 * arguments.
 */
package proj.jni.call.impl;

import android.content.Context;

import proj.jni.call.IJniCall;

public class LuaLogCaller implements IJniCall
{
	@Override
	public String doCall(Context _context, String _strJosnInfo, String _strBackName, String _strBackFunction)
	{
		System.out.println(_strJosnInfo);
		return s_strEmpty;
	}

	private static final String s_strEmpty = "";
}
