/*
 * Holds a request failure either as a plain message, which is never retryable, or as a retry delay
 * in seconds with a message for display; toString prefers the display message.
 */
package net.dorlatra;

/*
 * Passed to a JsonCallback to describe the outcome of a request.
 */

public class HttpError {
    private String message;
    private int retryAfterSeconds;
    private String displayMessage;

    public HttpError(String message) {
        this.message = message;
        this.retryAfterSeconds = 0;
        this.displayMessage = null;
    }

    /**
     * Zero or negative delays are not retryable.
     */
    public boolean isRetryable() {
        return retryAfterSeconds > 0;
    }

    @Override
    public String toString() {
        if (displayMessage != null) {
            return displayMessage;
        } else {
            return message;
        }
    }

    public HttpError(int retryAfterSeconds, String displayMessage) {
        this.message = null;
        this.retryAfterSeconds = retryAfterSeconds;
        this.displayMessage = displayMessage;
    }
}
