/*
 * Single-method callback that delivers a task's result; there is no failure callback.
 */
package com.welrovik.ultralabtools.tasks;

/**
 * Callback with the result of an asynchronous task.
 */
public interface OnCompleteListener<T> {
    void success(T result);
}
