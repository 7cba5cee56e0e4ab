/*
 * Callback for a finished background call: its result, two JSON strings and a step number.
 */
package com.torvetor;

public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result, String json1, String json2, int step);
}
