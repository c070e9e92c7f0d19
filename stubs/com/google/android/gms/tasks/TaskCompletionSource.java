/*
 * Stand-in for the Google Play services Tasks API (com.google.android.gms.tasks), which is not
 * served on Maven Central: only the members the SDK calls.
 */
package com.google.android.gms.tasks;

/**
 * The producer's side of a Task: it succeeds, fails or is cancelled once.
 */
public class TaskCompletionSource<T> {
    private final Task<T> task = new Task<>();

    public Task<T> getTask() {
        return task;
    }

    public void setResult(T result) {
        task.finish(result, null, false);
    }

    public void setException(Exception e) {
        task.finish(null, e, false);
    }

    public void setCanceled() {
        task.finish(null, null, true);
    }
}
