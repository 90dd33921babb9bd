/*
 * Starts the main screen and checks the first load: the web address preference is stored, a login
 * dialog shows, the filter and schedule fragments appear, and today's page lists only the
 * activities still to come. A second test stops the server first and expects the server-error
 * alert, while the schedule fragment still appears.
 */
package se.talmevia.ui;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.talmevia.AppTestSupport;
import se.talmevia.domain.GroupActivity;
import se.talmevia.ui.fragment.BookFragment;
import se.talmevia.ui.fragment.FilterFragment;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestSupport {

    @Test
    public void startFindsTheServerAndListsTodaysActivities() throws Exception {
        BaseActivity activity = start();

        waitUntil("the filter and the schedule", () -> fragmentIn(activity, R.id.filter, FilterFragment.class) != null
                && fragmentIn(activity, R.id.main_fragment_holder, BookFragment.class) != null);
        // The stored web address is the server's base URL with "/web" appended, so it shows that
        // finding the server has finished.
        assertEquals(URL + "/web", Utils.getPreference(activity, "webUrl", ""));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof AlertDialog && login.isShowing());
        assertNotNull(login.findViewById(R.id.input_email));

        int expected = 0;
        // Only server activities that start after now are counted; the timestamp is in seconds, so
        // it is multiplied by 1000 before the comparison, e.g. 1700000000 becomes 1700000000000
        // ms.
        for (JSONObject activityOnServer : serverActivities(day(0))) {
            if (activityOnServer.getJSONObject("start").getJSONObject("timepoint").getLong("timestamp") * 1000 > System.currentTimeMillis()) {
                expected++;
            }
        }
        // The count is copied into a local that is never reassigned, so the lambda below can
        // capture it.
        int rowsToday = expected;
        waitUntil("today's rows", () -> rows(page(activity, 0)).size() == rowsToday);
        for (GroupActivity row : rows(page(activity, 0))) {
            assertTrue(row.getStartTime() > System.currentTimeMillis());
        }
        // The login is the support-library AlertDialog checked above, so only a platform alert,
        // such as the one the second test awaits for the server error, fails this.
        assertNull("no server error", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.mnuMain), activity.getTitle());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(((NavigationView) activity.findViewById(R.id.navigation))
                .getMenu().findItem(R.id.drawer_book));
    }

    @Test
    public void startWithoutTheServerShowsServerError() throws Exception {
        // With the server stopped before the start, the first requests fail.
        server.stop();
        BaseActivity activity = start();

        android.app.AlertDialog error = awaitAlert(null);
        assertEquals(activity.getText(R.string.serverError), shadowOf(error).getMessage());
        // Even after the error, the schedule fragment is still put in place.
        waitUntil("the schedule", () -> fragmentIn(activity, R.id.main_fragment_holder, BookFragment.class) != null);
    }
}
