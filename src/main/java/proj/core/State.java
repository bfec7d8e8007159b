package proj.core;

import android.app.Dialog;
import android.os.Message;

/**
 * One step of the start-up flow, driven by StateManager.
 */
public interface State {
    void onEntry();

    void onPause();

    void onResume();

    void onExit();

    /**
     * @return true when the state consumed the message
     */
    boolean handle(Message msg);

    /**
     * @return the dialog for that id, or null
     */
    Dialog showDialog(int id);
}
