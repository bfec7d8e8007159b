/*
 * Gives StreamProcessor implementations a logger, which stays null until setLogger is called.
 */
package proj.net;

import proj.debug.Logger;

public abstract class BaseStreamProcessor implements StreamProcessor {
    protected Logger logger = null;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
