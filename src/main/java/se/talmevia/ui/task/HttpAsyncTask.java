/*
 * AsyncTask base that carries a Context, set through the chainable context() call, and a one-way
 * server-error flag that doInBackground sets and onPostExecute reads.
 */
package se.talmevia.ui.task;

import android.content.Context;
import android.os.AsyncTask;

public abstract class HttpAsyncTask<Param, Progress, Result> extends AsyncTask<Param, Progress, Result> {

    protected Context context;

    public <T> T context(Context context) {
        this.context = context;
        return (T) this;
    }

    private boolean serverError;

    public boolean wasServerError() {
        return serverError;
    }

    public void setServerError() {
        this.serverError = true;
    }
}
