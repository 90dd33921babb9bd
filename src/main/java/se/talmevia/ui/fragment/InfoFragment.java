/*
 * Shows the HTML info text of one business unit in a WebView and lets the user switch units from a
 * dialog. onCreateView picks the starting unit, shows the picker button only when the activity
 * holds more than one unit, and labels it. Each onStart, and each pick in the dialog, starts a
 * FetchAppInfoTask for currentUnit. The task loads the text off the main thread, then either
 * reports a server error to the activity or hands the HTML to the WebView. The latest task is
 * cancelled on pause and when state is saved.
 */
package se.talmevia.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.domain.BusinessUnit;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.task.HttpAsyncTask;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class InfoFragment extends Fragment {
	
	private View btnBusinessUnit;
	private WebView webView;
	/**
	 * The unit whose info is fetched and labelled; the picker, updateUnitPickerText and
	 * onCreateView all write it.
	 */
	private BusinessUnit currentUnit;
    /**
     * Holds only the most recently started task, so onPause and onSaveInstanceState cancel just
     * that one.
     */
    private FetchAppInfoTask fetchAppInfoTask;

    /**
     * True while a picker dialog is open, so repeated taps do not stack dialogs; cleared on a pick
     * or on dismiss.
     */
    private boolean handlingClick;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Bundle args = this.getArguments();
		if(args !=null) {
			// This placeholder unit, named "unknown", is kept only when the activity has no units,
			// because the branch below replaces it otherwise.
			currentUnit = new BusinessUnit(args.getInt("businessUnitIds"), "unknown");
		}
		
		View view = inflater.inflate(R.layout.info, container, false);
		
		webView = (WebView) view.findViewById(R.id.webWiewInfo);
        
        btnBusinessUnit = view.findViewById(R.id.businessUnitPicker);
        btnBusinessUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBusinessUnitPicker(v);
			}
		});
        
        ((BaseActivity)getActivity()).restoreState(savedInstanceState);

        if(Utils.notEmpty(getBaseActivity().getBusinessUnits())) {
            currentUnit = getBaseActivity().getBusinessUnits().get(0);
        }

        List<BusinessUnit> orderedBusinessUnitList = getBaseActivity().getBusinessUnits();

        // With one unit there is nothing to choose, so the button is hidden; it is shown only for
        // two or more.
        if (orderedBusinessUnitList != null && orderedBusinessUnitList.size() > 1)
            btnBusinessUnit.setVisibility(View.VISIBLE);
        else
            btnBusinessUnit.setVisibility(View.GONE);
        updateUnitPickerText();
		return view;
	}

	private void showBusinessUnitPicker(View v) {

        if(!handlingClick) {
            handlingClick = true;

            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(getText(R.string.chooseCenters));
            b.setCancelable(true);

            final List<BusinessUnit> orderedBusinessUnitList = getBaseActivity().getBusinessUnits();
            final List<String> orderedUnitNames = new ArrayList<String>(orderedBusinessUnitList.
                    size());
            for (BusinessUnit listOrderedBusinessUnit : orderedBusinessUnitList) {
                orderedUnitNames.add(listOrderedBusinessUnit.getName());
            }

            b.setItems(orderedUnitNames.toArray(new String[orderedUnitNames.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Names were added in list order, so which maps straight back: names [A, B]
                    // and a tap on B gives which 1 and list.get(1).
                    currentUnit = orderedBusinessUnitList.get(which);
                    updateUnitPickerText();
                    fetchAppInfoTask = new FetchAppInfoTask();
                    fetchAppInfoTask.context(getContext());
                    fetchAppInfoTask.execute(currentUnit);
                    handlingClick = false;
                }
            });

            final AlertDialog alertDialog = b.create();

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handlingClick = false;
                }
            });
            alertDialog.show();
        }
    }

	private void updateUnitPickerText() {
		// If no unit was set but the activity now has units, the first one is adopted; with none,
		// the label shows the server error text.
		if(currentUnit == null && Utils.notEmpty(getBaseActivity().getBusinessUnits())) {
			currentUnit = getBaseActivity().getBusinessUnits().get(0);
		}
		
		String unitText;
		if(currentUnit == null)
			unitText = getText(R.string.serverError).toString();
		else
			unitText = currentUnit.getName();
		
		TextView unitSpinnerText = (TextView) btnBusinessUnit.findViewById(R.id.unitText);
		unitSpinnerText.setText(unitText);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// cancel(true) may interrupt the background load; the framework then calls onCancelled
		// instead of onPostExecute.
		if(fetchAppInfoTask != null) {
            //Abort the fetching job
            fetchAppInfoTask.cancel(true);
        }
		
		getBaseActivity().saveState(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the fragment refetches; a null currentUnit makes
		// the task flag a server error.
		reload();
	}

    @Override
    public void onPause() {
        super.onPause();
        if(fetchAppInfoTask != null) {
            //Abort the fetching job
            fetchAppInfoTask.cancel(false);
        }
    }

    private BaseActivity getBaseActivity() {
		return ((BaseActivity)getActivity());
	}

	private void reload() {

        fetchAppInfoTask = new FetchAppInfoTask();
        fetchAppInfoTask.context(getContext());
        fetchAppInfoTask.execute(currentUnit);
	}
	
	private void setTextInView(String appInfo) {
		// Passing the charset in both the MIME type and the encoding lets non-ASCII text in the
		// HTML display as written.
		webView.loadData(appInfo, "text/html; charset=UTF-8", "UTF-8");
	}


    private class FetchAppInfoTask extends HttpAsyncTask<BusinessUnit, String, String> {

        @Override
        protected String doInBackground(BusinessUnit... params) {
            String appinfo;
            // A missing unit is treated like a failed connection: the flag is set, so
            // onPostExecute reports the error and never shows the returned marker string.
            if(params == null || params.length == 0 || params[0] == null) {
                setServerError();
                appinfo = "serverError";
            } else {
                try {
                    params[0].loadAppInfo(context);
                } catch(NoConnectionToServerException exception) {
                    setServerError();
                    return "serverError";
                }

                // The text is read back from the same unit object that loadAppInfo was called on.
                appinfo = params[0].getAppinfo();
            }
            return appinfo;
        }

        @Override
        protected void onPostExecute(String appInfo) {
            // The error path needs only the activity, while showing HTML needs this fragment to be
            // added, because the WebView belongs to its view.
            if(!isCancelled()) {
                if (wasServerError()) {
                    if (getBaseActivity() != null) {
                        getBaseActivity().showServerError();
                    }
                } else {
                    if (isAdded()) {
                        setTextInView(appInfo);
                    }
                }
            }
        }
    }
}
