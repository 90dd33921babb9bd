/*
 * Checks the schedule pager: moving to tomorrow fills that page with the server's activities for
 * the day, and a refresh picks up a booking made elsewhere. It also checks that a failed refresh
 * keeps the rows, and that centre ids set before the schedule's view exists still lead to filled
 * days.
 */
package se.talmevia.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.talmevia.AppTestSupport;
import se.talmevia.domain.GroupActivity;
import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleTest extends AppTestSupport {

    @Test
    public void changeDayShowsTheNextDayAndRefreshReloadsIt() throws Exception {
        BaseActivity activity = start();
        waitUntil("today's page", () -> page(activity, 0) != null);

        activity.changeDay(1);
        int expected = serverActivities(day(1)).size();
        waitUntil("tomorrow's rows", () -> rows(page(activity, 1)).size() == expected);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        for (GroupActivity row : rows(page(activity, 1))) {
            // Each row's start, formatted as yyyy-MM-dd in the default time zone, must equal the
            // string for day 1.
            assertEquals(day(1), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(row.getStartTime())));
        }

        // another member takes a place in the morning spinning class (20 places, 2 for drop-in)
        int id = activityId(day(1), "Spinning", 1);
        assertEquals("18", row(page(activity, 1), id).getSlotsOrQueueInfoAvailable());
        http("PUT", "/api/ver2/persons/12.json?acceptedbookingterms=true", "bo@example.com", "bo-pass");
        // The booking is made behind the app, so the row keeps showing 18 until a refresh.
        http("POST", "/api/ver2/activitybookings.json?apichannel=1&type=ordinary&activityid=" + id, "bo@example.com", "bo-pass");

        shadowOf(activity).clickMenuItem(R.id.mnuRefresh);
        // The refresh must reload from the server, taking the count from 18 to 17.
        waitUntil("the new count", () -> "17".equals(row(page(activity, 1), id).getSlotsOrQueueInfoAvailable()));
    }

    @Test
    public void aFailedRefreshKeepsTheRowsShown() throws Exception {
        BaseActivity activity = start();
        activity.changeDay(1);
        int expected = serverActivities(day(1)).size();
        waitUntil("tomorrow's rows", () -> rows(page(activity, 1)).size() == expected);

        // With the server stopped, the refresh below fails.
        server.stop();
        shadowOf(activity).clickMenuItem(R.id.mnuRefresh);
        View progress = page(activity, 1).getView().findViewById(R.id.activity_load_progress);
        // The progress view turning GONE marks the end of the refresh attempt, and settle then
        // lets any remaining work run before the rows are counted.
        waitUntil("the failed refresh", () -> progress.getVisibility() == View.GONE);
        settle();
        assertEquals(expected, rows(page(activity, 1)).size());
    }

    @Test
    public void centresThatArriveBeforeTheScheduleIsShownStillFillItsDays() throws Exception {
        // The controller is built here instead of through start so that the lifecycle callback can
        // be registered before setup creates any fragment.
        controller = Robolectric.buildActivity(BaseActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        BaseActivity activity = controller.get();
        // The centres reach the activity once the schedule is made, before its view is.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager manager, Fragment fragment, Bundle savedInstanceState) {
                if (fragment instanceof BookFragment) {
                    activity.setBusinessUnitIds(new ArrayList<>(List.of(1, 2)));
                }
            }
        }, false);
        // setup runs the create, start and resume steps, during which the BookFragment is created
        // and the callback fires.
        controller.setup();

        int expected = serverActivities(day(1)).size();
        waitUntil("tomorrow's rows", () -> rows(page(activity, 1)).size() == expected);
    }
}
