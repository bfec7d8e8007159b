/*
 * Checks that the back key on VerifyActivity opens an "Exit" dialog with OK and Cancel buttons.
 * Cancel closes it and keeps the activity and the process alive, while OK kills the process, which
 * ShadowProcess records.
 */
package proj.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static proj.AppHarness.*;

import android.app.AlertDialog;
import android.os.Process;
import android.view.KeyEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
    static AlertDialog back(VerifyActivity verify) {
        // onKeyDown must return true to show the key was consumed, and the dialog it opens is the
        // latest one shown.
        assertTrue(verify.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(d).getTitle().toString());
        return d;
    }

    @Test
    public void backShowsExitDialogCancelKeepsAppOkEndsProcess() {
        VerifyActivity verify = launchToVerify();
        // Runs the pending startup messages before back is pressed.
        idle();
        AlertDialog d = back(verify);
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isShowing());
        assertFalse(verify.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The second back press opens a fresh dialog, and pressing its OK is what kills the
        // process.
        press(back(verify), AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
