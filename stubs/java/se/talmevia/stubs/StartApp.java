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
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.talmevia.domain.GroupActivity;
import se.talmevia.ui.BaseActivity;
import se.talmevia.wellness.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BookingServer server = new BookingServer(18231);
        server.start();
        try {
            Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, launcher).setup().get();

            ListView rows = null;
            for (int i = 0; i < 300 && (rows == null || rows.getAdapter().getCount() <= 1); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
                rows = (ListView) activity.findViewById(R.id.gaList);
            }
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

            System.out.println("Title: " + activity.getTitle());
            System.out.println("Day:   " + pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            ListAdapter adapter = rows.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i) instanceof GroupActivity) {
                    GroupActivity row = (GroupActivity) adapter.getItem(i);
                    System.out.println("  " + row.getLocalizedStartTimeString() + "  " + row.getName() + "  "
                            + row.getBusinessUnit() + "  " + row.getLengthInMinutes() + " min, "
                            + row.getPersonResource() + "  " + row.getSlotsOrQueueInfoAvailable());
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
