/*
 * Stand-in for the TalkingData game analytics SDK, which no registry serves. It sends nothing:
 * each call writes one log line (tag "TalkingData") with the values it was given.
 */
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataGA {
    static final String TAG = "TalkingData";

    public static void init(Context context, String appId, String channelId) {
        Log.i(TAG, "init appId=" + appId + " channelId=" + channelId);
    }
}
