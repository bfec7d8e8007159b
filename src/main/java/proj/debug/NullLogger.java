package proj.debug;

/**
 * Logs nothing: the logger of a release build.
 */
public class NullLogger implements Logger {
    @Override
    public void debug(String message) {
    }

    @Override
    public void info(String message) {
    }

    @Override
    public void warn(String message) {
    }

    @Override
    public void error(String message) {
    }

    @Override
    public void close() {
    }
}
