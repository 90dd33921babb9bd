/*
 * Static helpers shared across the app. They test emptiness for any object, join lists and parse
 * semicolon-separated ids, and trim or capitalize strings. They also check and request calendar
 * permissions, and read typed values from the default SharedPreferences. Other helpers find the
 * app's sync account to request a sync, and build Identifiable objects from JSON by reflection.
 * notEmpty underlies isEmpty, join, getIdsFromString, capitalize and hasUserDetails. getAccount
 * feeds requestSync, and getUsername feeds getSyncString.
 */
package se.talmevia.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.talmevia.domain.Identifiable;
import se.talmevia.domain.IdentifiableWithUnit;
import se.talmevia.ui.DialogHelper;
import se.talmevia.wellness.R;

public class Utils {

	/**
	 * Null and empty Collections are empty; anything else is judged by its toString length, so ""
	 * is empty but an empty Map ("{}", length 2) counts as not empty.
	 */
	public static boolean notEmpty(Object o) {
		boolean result = true;

		if(o == null)
			result = false;
		else if(o instanceof Collection<?>) {
			if(((Collection) o).isEmpty())
				result = false;
		}
		else if(o.toString().length() <= 0)
			result = false;

		return result;
	}

	public static boolean isEmpty(Object o) {
		return !notEmpty(o);
	}

	/**
	 * The separator goes only between items, so [1, 2, 3] with ", " gives "1, 2, 3"; a null or
	 * empty list gives "".
	 */
	public static String join(List<?> entries, String separator) {
		String result;

		if(isEmpty(entries))
			result = "";
		else {
			StringBuilder sb = new StringBuilder();
			Iterator<?> it = entries.iterator();

			while(it.hasNext()) {
				sb.append(it.next().toString());

				if(it.hasNext())
					sb.append(separator);
			}

			result = sb.toString();
		}

		return result;
	}

	public static ArrayList<Integer> getIdsFromString(String string) {

		ArrayList<Integer> result = new ArrayList<Integer>();
		if(!isEmpty(string)) {
			// Only digits joined by single semicolons pass: "3;14" gives [3, 14], while "3;;14",
			// "3, 14" or "3;" give an empty list instead of an exception.
			if (string.matches("\\d+(;\\d+)*")) {
				String[] items = string.split(";");
				for (String item : items)
					result.add(Integer.parseInt(item));
			}
		}

		return result;
	}

	public static ArrayList<Integer> getIds(List<? extends Identifiable> items) {
		ArrayList<Integer> ids = new ArrayList<Integer>();

		for(Identifiable item : items)
			ids.add(item.getId());

		return ids;
	}

	public static String removeEndingSlash(String s) {
		if(s == null)
			return null;
		
		return s.replaceAll("[\\\\/]*$", "");
	}

	public static String capitalize(String s) {
		if(!isEmpty(s)) {
			// Only the first character is upper-cased, using the default locale, so "hello World"
			// becomes "Hello World"; null and "" come back unchanged.
			s = s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
		}
		return s;
	}

    public static boolean hasCalendarPermission(Context context) {
        // Both read and write must be granted; either one alone returns false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED
                &&ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForCalendarPermission(final Activity activity) {
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_CALENDAR)
                || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_CALENDAR)) {
            // When a rationale is due for either permission, the request waits until the user taps
            // the alert; both paths use request code 17, so the activity's result callback sees
            // the same code either way.
            DialogHelper.showAlert(activity,
                    activity.getText(R.string.needsCalendarAccess),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]
                                    {Manifest.permission.READ_CALENDAR,
                                            Manifest.permission.WRITE_CALENDAR},
                                    17);
                        }
                    });

        } else {

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALENDAR,
                            Manifest.permission.WRITE_CALENDAR},
                    17);
        }
    }

	public static <T> T getPreference(Context context, String pref, T defaultValue) {
		T value = null;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The whole map is cast to T, so a stored value of another type surfaces as a
		// ClassCastException where the caller uses it; a missing key yields defaultValue.
		if(preferences != null) {
			@SuppressWarnings("unchecked")
	        Map<String, T> settings = (Map<String, T>) preferences.getAll();
	        value = settings.get(pref);
	        
	        if(value == null)
	        	value = defaultValue;
		}
		
		return value;
	}

	public static int getCalendar(Context context) {
		// The calendar id is stored as a string; with nothing stored the "-1" default parses to
		// -1, and a stored "5" gives 5.
		String calString = Utils.getPreference(context, "calendar", "-1");
		return Integer.parseInt(calString);
	}
	
	public static String getSyncString(Context context) {
		String username = Utils.getUsername(context);
		String licenceId = context.getString(R.string.licenceid);
		
		// The two parts are concatenated with no separator, licence id first.
		return licenceId + username;
	}

	public static String getUsername(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing username or password reads as "", which is what makes hasUserDetails false.
		String username = sharedPreferences.getString("username", "");
		return username;
	}

	public static String getPassword(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String password = sharedPreferences.getString("password", "");
		return password;
	}
	
	public static int getPersonId(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Yields -1 when no person id has been stored.
		int id = sharedPreferences.getInt("personId", -1);
		return id;
	}
	public static boolean hasUserDetails(Context context) {
		return notEmpty(getUsername(context)) && notEmpty(getPassword(context));
	}

	public static boolean hasAcceptedBookingTerms(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("acceptedBookingTerms", false);
	}

	public static void saveAcceptedBookingTerms(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// apply writes in the background; this is the only place that sets the flag, and only ever
		// to true.
		sharedPreferences.edit().putBoolean("acceptedBookingTerms", true).apply();
	}

    public static Account getAccount(Context context) {
        String accountType = context.getString(R.string.accountType);
		Account account = null;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		try {
			// The account type comes from resources, and the first match is used; a
			// SecurityException leaves account null, the same as having no matching account.
			Account[] accounts = accountManager.getAccountsByType(accountType);

			if(accounts.length > 0)
				account = accounts[0];
		} catch(SecurityException exception) {
		}
        return account;
    }
	
	public static void requestSync(Context context) {
		Account account = getAccount(context);
		
		if(account != null) {
			Bundle bundle = new Bundle();
			// The manual and expedited extras ask the framework to run the sync now, as a
			// user-requested one; with no account nothing is requested.
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			
			ContentResolver.requestSync(account, context.getString(R.string.authority), bundle);
		}
	}

	/**
	 * T needs a public no-argument constructor, and the reader must be positioned at an object,
	 * which is read through to its end. Only "id", "name" and "businessunits" are used, and every
	 * other key is skipped. For example, {"id":4,"name":"Gym","businessunits":[{"id":1},{"id":2}]}
	 * yields id 4, name Gym and units [1, 2].
	 */
	public static <T extends Identifiable> T parse(JsonReader jsonReader, Class<T> clazz) {
		try {
			T object = clazz.newInstance();
			jsonReader.beginObject();
			while(jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				switch(name) {
					case "id":
						object.setId(jsonReader.nextInt());
						break;
					case "name":
						object.setName(jsonReader.nextString());
						break;
					case "businessunits":
						// Unit ids are kept only for IdentifiableWithUnit types, appended to any
						// existing list; only each element's "id" is read, and other fields are
						// skipped.
						if(IdentifiableWithUnit.class.isAssignableFrom(clazz)) {
							if(((IdentifiableWithUnit) object).getUnits() == null)
								((IdentifiableWithUnit) object).setUnits(new ArrayList<Integer>());
							jsonReader.beginArray();
							while(jsonReader.hasNext()) {
								jsonReader.beginObject();
								while (jsonReader.hasNext()) {
									String subName = jsonReader.nextName();
									if (subName.equals("id")) {
										((IdentifiableWithUnit) object).getUnits().add(jsonReader.nextInt());
									}
									else
										jsonReader.skipValue();
								}
								jsonReader.endObject();
							}
							jsonReader.endArray();
						} else {
							jsonReader.skipValue();
						}
						break;
					default:
						jsonReader.skipValue();
						break;

				}
			}
			jsonReader.endObject();
			return object;
		} catch(IOException | InstantiationException | IllegalAccessException ex) {
			return null;
		}
	}
}
