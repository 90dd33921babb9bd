/*
 * Re-authenticates the stored user off the main thread and returns the Person, or an exception,
 * wrapped in an ApiLoaderResult. onStartLoading forces a load on each start, so nothing is reused.
 * When BaseActivity reports no stored user details, the result carries neither data nor an
 * exception.
 */
package se.talmevia.ui.task;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import se.talmevia.api.ApiLoaderResult;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.domain.Person;
import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

public class VerifyUserLookupLoader extends AsyncTaskLoader<ApiLoaderResult<Person>> {

	public VerifyUserLookupLoader(Context context) {
		super(context);
	}
	public void deliverResult(ApiLoaderResult<Person> data) {
        super.deliverResult(data);
    }

	@Override
	protected void onStartLoading() {
		forceLoad();
	}
	
	@Override
	public ApiLoaderResult<Person> loadInBackground() {
		
		ApiLoaderResult<Person> result = new ApiLoaderResult<Person>();
		
		try {
			String url = getContext().getString(R.string.url);
			if(!BaseActivity.userDetailsEmpty()) {
				Person person = Person.authenticate(url, getContext(), false);
				result.setData(person);
			}
		} catch (NoConnectionToServerException exception) {
			// Connection failures are passed to the caller; any other error is logged and passed on
			// as a failed lookup, not as missing user details.
			result.setExeption(exception);
		} catch (Exception exception) {
			// Any other failure is reported to the caller as a connection failure.
			Log.e("brpdebug", "Could not very user", exception);
			result.setExeption(new NoConnectionToServerException());
		}
		
		return result;
	}	
	

}
