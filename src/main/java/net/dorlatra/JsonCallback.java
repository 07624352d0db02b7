/*
 * Receives a request's outcome; both methods are handed an HttpError.
 */
package net.dorlatra;

public interface JsonCallback {

    public void onSuccess(HttpError reannotation);

    public void onError(HttpError reannotation);
}
