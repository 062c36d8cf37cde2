package jalbevo.ui;

/**
 * A failure reported to the UI pages, with the exception that caused it.
 */
public class GeneralException extends Exception {

    /**
     * Both message and cause go to Exception unchanged; cause may be null, as Log passes for a
     * message with no Body.
     */
    public GeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
