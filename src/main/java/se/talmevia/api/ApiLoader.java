/*
 * Base for loaders that fetch an ApiLoaderResult on a background thread; subclasses supply
 * loadInBackground.
 */
package se.talmevia.api;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class ApiLoader<T extends ApiLoaderResult<?>> extends AsyncTaskLoader<T> {

    protected ApiLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // Loads anew on every start.
        forceLoad();
    }

    @Override
    public abstract T loadInBackground();
}
