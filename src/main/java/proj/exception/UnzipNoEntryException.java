package proj.exception;

/**
 * A zip that holds no entry.
 */
public class UnzipNoEntryException extends Exception {
    private static final long serialVersionUID = 1L;
}
