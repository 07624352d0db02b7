/*
 * Stand-in for Play services' task: already complete and successful.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** Adds a listener; the task is complete, so it is told at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public T getResult() {
        return result;
    }

    /** Whether the task succeeded. */
    public boolean isSuccessful() {
        return true;
    }
}
