package proj.debug;

/**
 * Where the launcher writes its log. GameApplication picks the implementation from DEBUG_SWITCH.
 */
public interface Logger {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void close();
}
