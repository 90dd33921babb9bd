/*
 * Preference showing a checkbox and a spinner of reminder choices, stored as one string made of a
 * 0/1 flag, a semicolon and the reminder's enum ordinal. onSetInitialValue parses that string into
 * the fields, onCreateView inflates the layout and keeps its two views, and onBindView applies the
 * fields to them. Checkbox clicks and spinner selections write the string back, and the static
 * getReminderFromPreference reads the same format from the default shared preferences for other
 * code.
 */
package se.talmevia.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import se.talmevia.calendar.CalendarHelperWrapper;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class ReminderPreference extends Preference implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Both views are null until onCreateView has run, which is why setEnabled checks for null.
     */
    CheckBox checkBoxView;
    Spinner spinnerView;

    /**
     * disabled is set by setEnabled and by dependency changes, and it is only read in the next
     * onBindView.
     */
    boolean checked;
    boolean disabled;
    /**
     * Set from the persisted ordinal, or ONEMINUTE when nothing is stored.
     */
    CalendarHelperWrapper.Reminder reminder;

    public ReminderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ReminderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReminderPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // set the default preference view
        super.onCreateView(parent);

        // inflate our custom view
        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.reminder_preference, parent, false);
        // access the checkbox control
        checkBoxView = (CheckBox) layout.findViewById(R.id.reminder_preference_checkbox);
        // access the spinner control
        spinnerView = (Spinner) layout.findViewById(R.id.reminder_preference_spinner);

        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The spinner is usable only while the checkbox is on and the preference is not disabled.
        boolean checkBoxEnabled = checked && !disabled;

        // setup the checkbox
        checkBoxView.setOnClickListener(this);
        checkBoxView.setChecked(checked);

        // setup the spinner
        spinnerView.setEnabled(checkBoxEnabled);
        spinnerView.setOnItemSelectedListener(this);
        // Uses the enum ordinal as the spinner position, so the spinner items must follow the enum
        // order.
        spinnerView.setSelection((reminder == null) ? CalendarHelperWrapper.Reminder.ONEMINUTE.ordinal() : reminder.ordinal());
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // single string: 0 or 1 (checked) plus ; plus the reminder ordinal, for example "1;4"
        String preferenceString = getPersistedString(null);
        setValuesFromPersistedString(preferenceString);
    }

    public void persistSetting() {
        // get the setting
        String preferenceString = (checked ? "1" : "0") + ";" + reminder.ordinal();
        // store the setting
        persistString(preferenceString);
    }

    public static CalendarHelperWrapper.Reminder getReminderFromPreference(Context context, String pref) {
        // single string: 0 or 1 (active) plus ; plus the reminder ordinal, for example "1;4"
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String val = prefs.getString(pref, "");
        CalendarHelperWrapper.Reminder re = CalendarHelperWrapper.Reminder.ONEMINUTE;
        // A missing or empty value gives ONEMINUTE, "0;…" gives null (no reminder), and "1;4"
        // gives the value with ordinal 4.
        if (val.length() > 0) {
            String[] reArr = val.split(";");
            boolean remBool = reArr[0].equals("1");
            if (remBool) {
                int remInt = Integer.parseInt(reArr[1]);
                re = CalendarHelperWrapper.Reminder.values()[remInt];
            } else {
                re = null;
            }
        }
        return re;
    }

    private void setValuesFromPersistedString(String preferenceString) {
        if (Utils.notEmpty(preferenceString)) {
            String[] reArr = preferenceString.split(";");
            // The ordinal is read even when unchecked, so "0;2" still restores the reminder with
            // ordinal 2.
            checked = reArr[0].equals("1");

            int remInt = Integer.parseInt(reArr[1]);
            reminder = CalendarHelperWrapper.Reminder.values()[remInt];
        } else {
            checked = false;
            reminder = CalendarHelperWrapper.Reminder.ONEMINUTE;
        }
    }

    private void setChecked(boolean newValue) {
        // Acts only on a real change: it persists, tells dependent preferences, then redraws.
        if (checked != newValue) {
            checked = newValue;

            persistSetting();

            // notify on change
            notifyDependencyChange(checked);
            notifyChanged();
        }
    }

    // click listener
    @Override
    public void onClick(View v) {
        if (v == checkBoxView) {
            setChecked(checkBoxView.isChecked());
        }
    }

    // spinner listener
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // store the new value
        reminder = CalendarHelperWrapper.Reminder.values()[(int) spinnerView.getSelectedItemId()];

        persistSetting();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //do nothing
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (checkBoxView != null) {
            checkBoxView.setEnabled(enabled);
        }
        if (spinnerView != null) {
            if (spinnerView.getSelectedView() != null) {
                spinnerView.getSelectedView().setEnabled(enabled);
            }
        }
        // Recorded so that the next bind keeps the spinner disabled.
        disabled = !enabled;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        // Disabling by a dependency is recorded the same way for the next bind.
        disabled = disableDependent;
    }
}
