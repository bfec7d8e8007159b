/*
 * Drives CCallAndroid.callAndroid by numeric function id against a Robolectric AppActivity and
 * checks the visible effects: printing to stdout (2), screen orientation (301), a media-scan
 * broadcast (302), and the 801–815 analytics calls. Analytics calls are read back from the
 * "TalkingData" log tag through sent(). Once 801 sets an account id, every account setter line
 * carries that id as a prefix. Each test gets a freshly set-up activity and an empty log, so one
 * test's lines never show in another.
 */
package proj.jni.call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.jni.call.CCallAndroid.callAndroid;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CCallAndroidTest {
    private AppActivity game;

    @Before public void startGame() {
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Clearing after setup keeps anything logged during activity startup out of sent() and the
        // "tddata" lookups.
        ShadowLog.clear();
    }

    /** The lines the analytics stand-in logged. */
    static List<String> sent() {
        return ShadowLog.getLogsForTag("TalkingData").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void gameCallsLogTextTurnScreenAndScanFile() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the printed text present once callAndroid returns, and the finally block
        // puts stdout back even if the assertion throws.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("", callAndroid(2, "lua error at line 3", "", ""));
        } finally {
            System.setOut(out);
        }
        assertEquals("lua error at line 3", printed.toString().trim());

        // The argument "true" asks for sensor portrait, while "1" asks for sensor landscape, so
        // "1" is not read as true here.
        callAndroid(301, "true", "", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());
        callAndroid(301, "1", "", "");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());

        callAndroid(302, "/sdcard/shot.png", "", "");
        List<Intent> sentIntents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The scan request is taken as the last broadcast the application sent.
        Intent scan = sentIntents.get(sentIntents.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), scan.getData());
    }

    @Test
    public void accountThenEventsReportParsedValues() {
        // Pairs of function id and JSON argument with single quotes. The expected lines show how
        // values are converted: accountType 3 becomes QQ and gender 2 becomes FEMALE;
        // currencyAmount "6" becomes 6.0 and reward "5" becomes 5.0, while itemNumber and
        // priceInVirtualCurrency stay whole numbers.
        String[] calls = {
            "801", "{'accountId':'u1'}", "802", "{'accountType':'3'}", "803", "{'accountName':'Ann'}",
            "804", "{'level':'7'}", "805", "{'gender':'2'}", "806", "{'age':'30'}", "807", "{'gameServer':'s1'}",
            "808", "{'orderId':'o1','iapId':'gem','currencyAmount':'6','currencyType':'CNY','virtualCurrencyAmount':'60.5','paymentType':'card'}",
            "809", "{'orderId':'o1'}", "810", "{'virtualCurrencyAmount':'5','reason':'login'}",
            "811", "{'item':'sword','itemNumber':'2','priceInVirtualCurrency':'30'}",
            "812", "{'item':'sword','itemNumber':'1'}", "813", "{'missionId':'m1'}",
            "814", "{'missionId':'m1'}", "815", "{'missionId':'m2','cause':'timeout'}"};
        // Steps two at a time through the id/argument pairs, and every call must return "".
        for (int i = 0; i < calls.length; i += 2)
            assertEquals("", callAndroid(Integer.parseInt(calls[i]), calls[i + 1], "", ""));
        assertEquals(List.of("setAccount u1", "account u1 setAccountType QQ", "account u1 setAccountName Ann",
                "account u1 setLevel 7", "account u1 setGender FEMALE", "account u1 setAge 30",
                "account u1 setGameServer s1", "onChargeRequest o1 gem 6.0 CNY 60.5 card", "onChargeSuccess o1",
                "onReward 5.0 login", "onPurchase sword 2 30", "onUse sword 1", "onBegin m1", "onCompleted m1",
                "onFailed m2 timeout"), sent());
    }

    @Test
    public void accountTypeAndGenderTables() {
        callAndroid(801, "{'accountId':'u2'}", "", "");
        // Traced mappings: 0 and 6 and 21 map to ANONYMOUS, 1 to REGISTERED, 2 to SINA_WEIBO, 4 to
        // QQ_WEIBO, 5 to ND91, 11 to TYPE1 and 20 to TYPE10.
        for (String type : new String[] {"0", "1", "2", "4", "5", "6", "11", "20", "21"})
            callAndroid(802, "{'accountType':'" + type + "'}", "", "");
        // Gender 1 maps to MALE, while 0 and 3 both map to UNKNOW.
        for (String gender : new String[] {"0", "1", "3"})
            callAndroid(805, "{'gender':'" + gender + "'}", "", "");
        assertEquals(List.of("setAccount u2", "ANONYMOUS", "REGISTERED", "SINA_WEIBO", "QQ_WEIBO", "ND91",
                "ANONYMOUS", "TYPE1", "TYPE10", "ANONYMOUS", "UNKNOW", "MALE", "UNKNOW"),
                sent().stream().map(l -> l.replaceAll("^account u2 set\\w+ ", "")).collect(Collectors.toList()));
    }

    @Test
    public void errorsGiveWhatTheCodeSays() {
        // An unknown id returns this message instead of "". JSON that cannot be parsed returns ""
        // but logs under "tddata". A non-number amount makes call 810 return an error string that
        // ends in a newline. The final check shows that none of these calls reached the analytics
        // log.
        assertEquals("Can not found such jni caller for funcID 999", callAndroid(999, "{}", "", ""));
        assertEquals("", callAndroid(813, "not json", "", ""));
        assertEquals("json param error.", ShadowLog.getLogsForTag("tddata").get(0).msg);
        assertEquals("Error occured while executing jni caller 810\n",
                callAndroid(810, "{'virtualCurrencyAmount':'lots','reason':'x'}", "", ""));
        assertTrue(sent().isEmpty());
    }
}
