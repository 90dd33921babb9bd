package se.talmevia.calendar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the sync framework for the calendar authority (@xml/syncadapter): creates the
 * CalendarSyncAdapter and hands over its binder.
 */
public class CalendarSyncService extends Service {

    /**
     * Package-private so tests can call onPerformSync on it directly.
     */
    CalendarSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built from the application context; true is the autoInitialize flag.
        syncAdapter = new CalendarSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
