/*
 * Checks the first calls into CCallAndroid before any game activity exists. Call 801 returns the
 * null-context message, and the account id it carried is not kept. After the activity is set up,
 * call 804 returns "" and logs under "tddata" that no account is set, and no setLevel line reaches
 * the analytics log.
 */
package proj.jni.call;

import static org.junit.Assert.*;
import static proj.jni.call.CCallAndroid.callAndroid;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Its own class (own JVM): CCallAndroid caches the context and TalkingDataCaller the account statically. */
@RunWith(RobolectricTestRunner.class)
public class CCallAndroidFirstCallTest {
    @Test
    public void noGameActivityThenNoAccountYet() {
        // This call fails before any account is stored, which is why the later 804 call finds
        // none.
        assertEquals("Got null context from AppActivity", callAndroid(801, "{'accountId':'u1'}", "", ""));

        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals("", callAndroid(804, "{'level':'7'}", "", ""));
        // The account check logs under "tddata", apart from the "TalkingData" lines that sent()
        // reads in the other test class.
        assertEquals("s_account havn't init.", ShadowLog.getLogsForTag("tddata").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("TalkingData").stream().noneMatch(l -> l.msg.contains("setLevel")));
    }
}
