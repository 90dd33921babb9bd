/*
 * The start command's glue (README): runs the app under Robolectric, its host here, against the
 * stand-in booking server and calendar. It opens BaseActivity from a MAIN/LAUNCHER intent, lets
 * its loaders finish, prints what the first screen shows and saves a screenshot.
 */
package se.talmevia.stubs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.talmevia.domain.GroupActivity;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.fragment.GroupActivityListFragment;
import se.talmevia.wellness.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The schedule page of today plus the given days, once the pager has made it. */
    private static GroupActivityListFragment page(BaseActivity activity, int day) {
        Fragment book = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_holder);
        String date = DateFormat.getDateInstance().format(new Date(System.currentTimeMillis() + day * 86400000L));
        if (book != null) {
            for (Fragment page : book.getChildFragmentManager().getFragments()) {
                if (page instanceof GroupActivityListFragment && page.getView() != null
                        && DateFormat.getDateInstance().format(((GroupActivityListFragment) page).getDate()).equals(date)) {
                    return (GroupActivityListFragment) page;
                }
            }
        }
        return null;
    }

    /** True once the centres are known and the page has finished loading its activities. */
    private static boolean loaded(BaseActivity activity, int day) {
        GroupActivityListFragment page = page(activity, day);
        return page != null && !activity.getBusinessUnitIds().isEmpty()
                && page.getView().findViewById(R.id.activity_load_progress).getVisibility() == View.GONE;
    }

    @Test
    public void start() throws Exception {
        BookingServer server = new BookingServer(18231);
        server.start();
        try {
            Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();

            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            for (int i = 0; i < 400 && !(loaded(activity, 0) && loaded(activity, 1)); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }

            System.out.println("Title: " + activity.getTitle());
            for (int day = 0; day < 2; day++) {
                System.out.println((day == 0 ? "Day:   " : "Next:  ") + pager.getAdapter().getPageTitle(day));
                ListAdapter rows = ((ListView) page(activity, day).getView().findViewById(R.id.gaList)).getAdapter();
                for (int i = 0; i < rows.getCount(); i++) {
                    if (rows.getItem(i) instanceof GroupActivity) {
                        GroupActivity row = (GroupActivity) rows.getItem(i);
                        System.out.println("  " + row.getLocalizedStartTimeString() + "  " + row.getName() + "  "
                                + row.getBusinessUnit() + "  " + row.getLengthInMinutes() + " min, "
                                + row.getPersonResource() + "  " + row.getSlotsOrQueueInfoAvailable()
                                + " " + row.getSlotsOrQueueInfoText(activity));
                    }
                }
                if (rows.getCount() <= 1) {
                    System.out.println("  " + activity.getString(R.string.noActivities));
                }
            }
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("Dialog: log in");
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            server.stop();
        }
    }
}
