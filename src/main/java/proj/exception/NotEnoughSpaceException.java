package proj.exception;

/**
 * The SD card has no room for what is to be written.
 */
public class NotEnoughSpaceException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotEnoughSpaceException(String message) {
        super(message);
    }
}
