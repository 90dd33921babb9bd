/*
 * Opens the info screen from the drawer and checks that the web view is loaded with the first
 * centre's page. It then checks that choosing the second centre in the picker dialog loads that
 * centre's page and updates the shown name. shown reads the last data loaded into the web view
 * through its shadow, or gives an empty string while the fragment, its view or any loaded data is
 * absent.
 */
package se.talmevia.ui.fragment;

import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import se.talmevia.AppTestSupport;
import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTestSupport {

    private static String shown(BaseActivity activity) {
        InfoFragment info = fragmentIn(activity, R.id.main_fragment_holder, InfoFragment.class);
        if (info == null || info.getView() == null) {
            return "";
        }
        WebView web = (WebView) info.getView().findViewById(R.id.webWiewInfo);
        return shadowOf(web).getLastLoadData() == null ? "" : shadowOf(web).getLastLoadData().data;
    }

    @Test
    public void infoShowsTheCentresPageAndThePickerSwitchesCentre() throws Exception {
        BaseActivity activity = start();
        // Both centres must be known before info is opened, since the picker offers them.
        waitUntil("the centres", () -> activity.getBusinessUnits() != null && activity.getBusinessUnits().size() == 2);

        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.drawer_info, 0);
        waitUntil("the city's page", () -> shown(activity).contains("Storgatan 1"));
        assertEquals(activity.getString(R.string.mnuInfo), activity.getTitle());
        TextView unit = (TextView) activity.findViewById(R.id.unitText);
        assertEquals("Talmevia City", unit.getText().toString());

        activity.findViewById(R.id.businessUnitPicker).performClick();
        awaitAlert(null);
        // Item 1 picks the second centre, and the dialog is taken from the latest alert because
        // the value that awaitAlert returns is not kept.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitUntil("the harbour's page", () -> shown(activity).contains("Hamngatan 9"));
        assertEquals("Talmevia Harbour", unit.getText().toString());
    }
}
