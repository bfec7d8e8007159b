package proj.net;

/**
 * What a connector reports of one request.
 */
public interface Callback {
    void doSetup();

    /**
     * @param ratio percent done
     */
    void doRunning(int ratio);

    void doTimeout();

    void doFailed();

    void doInsufficient();

    void doCompleted();
}
