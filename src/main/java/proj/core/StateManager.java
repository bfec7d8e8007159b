/*
 * Keeps the current start-up State in one shared instance, created on first use, and forwards
 * lifecycle, message and dialog calls to it. When no state is held, as after exit, pause and
 * resume do nothing, handle answers false and showDialog returns null.
 */
package proj.core;

import android.app.Dialog;
import android.os.Message;

import proj.debug.Logger;

/**
 * Holds the current State: entry exits it and enters the next one; every other call goes to it.
 */
public class StateManager {
    private static StateManager instance = null;
    private static Logger logger = null;

    private State current = null;

    public static void setLogger(Logger logger) {
        StateManager.logger = logger;
    }

    public static StateManager getInstance() {
        if (instance == null) {
            instance = new StateManager();
        }
        return instance;
    }

    private StateManager() {
    }

    /**
     * The outgoing state gets onExit before the new one gets onEntry, so two states are never
     * active at once; state must not be null, since onEntry is called on it directly.
     */
    public void entry(State state) {
        if (current != null) {
            current.onExit();
        }
        current = state;
        if (logger != null) {
            logger.debug("entry " + state);
        }
        current.onEntry();
    }

    public void pause() {
        if (current != null) {
            current.onPause();
        }
    }

    public void resume() {
        if (current != null) {
            current.onResume();
        }
    }

    public void exit() {
        if (current != null) {
            current.onExit();
            current = null;
        }
    }

    public boolean handle(Message msg) {
        return current != null && current.handle(msg);
    }

    public Dialog showDialog(int id) {
        return current == null ? null : current.showDialog(id);
    }
}
