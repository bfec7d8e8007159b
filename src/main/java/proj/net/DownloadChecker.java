package proj.net;

import proj.debug.Logger;

/**
 * Holds the logger of the download checks.
 */
public class DownloadChecker {
    private static Logger logger = null;

    public static void setLogger(Logger logger) {
        DownloadChecker.logger = logger;
    }
}
