package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * Background task: submit() runs doInBackground off the main thread, then onPostExecute with its
 * result on the main thread. Tasks run one after the other, in the order they were submitted.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Starts the task with no parameters (null rather than an empty Object[] that the subclass's
     * doInBackground(Void...) could not take).
     */
    @SuppressWarnings("unchecked")
    public void submit() {
        execute((Params[]) null);
    }
}
