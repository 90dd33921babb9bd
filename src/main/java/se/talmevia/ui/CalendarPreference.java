/*
 * A checkbox preference drawn with its own layout holding a checkbox and a button; the button is
 * usable only while the box is checked and the preference is enabled. The checked state is kept in
 * the checked field and persisted as a boolean, and dependents are disabled while it is unchecked.
 * onCreateView must run before setChecked or setButtonEnabled, since both use the views it finds.
 */
package se.talmevia.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import se.talmevia.wellness.R;

public class CalendarPreference extends CheckBoxPreference implements View.OnClickListener {

    /**
     * checked mirrors the persisted value; disabled tracks whether the preference itself is
     * disabled and gates both the checkbox and the button.
     */
    boolean checked;
    boolean disabled;
    CheckBox checkBoxView;
    Button buttonView;

    public CalendarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CalendarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view from super is discarded and the custom layout is returned instead, so the views
        // found here are the ones shown.
        View layout = inflater.inflate(R.layout.calendar_preference, parent, false);
        checkBoxView = (CheckBox) layout.findViewById(R.id.calendar_preference_checkbox);
        buttonView = (Button) layout.findViewById(R.id.calendar_preference_button);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        boolean buttonsEnabled = checked && !disabled;
        checkBoxView.setChecked(checked);
        checkBoxView.setEnabled(!disabled);
        checkBoxView.setOnClickListener(this);

        buttonView.setEnabled(buttonsEnabled);

        notifyDependencyChange(!(checked));
    }


    @Override
    protected void onSetInitialValue(boolean restorePersistedValue,
                                     Object defaultValue) {
        // Always reads the persisted value with false as the fallback; neither the default value
        // nor the restore flag is used.
        checked = getPersistedBoolean(false);
    }

    public void setChecked(boolean checked) {
        // Does nothing when the state is unchanged, so a click that leaves the box as it was does
        // not persist or notify again.
        if (this.checked != checked) {
            this.checked = checked;
            buttonView.setEnabled(checked);
            persistBoolean(checked);
            notifyDependencyChange(!checked);
            notifyChanged();
        }
    }

    public void onClick(View view) {
        if (view == checkBoxView) {
            setChecked(checkBoxView.isChecked());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (checkBoxView != null) {
            checkBoxView.setEnabled(enabled);
        }
        if (buttonView != null) {
            buttonView.setEnabled(enabled);
        }
        disabled = !enabled;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        // Enabled only when neither this preference nor its dependency disables it.
        disabled = !isEnabled();
    }

    public void setButtonEnabled(boolean enable) {
        buttonView.setEnabled(!disabled && checked && enable);
    }
}
