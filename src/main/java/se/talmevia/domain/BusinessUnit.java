/*
 * Models a business unit by id and name, with app info and booking terms text fetched later on
 * demand. load builds the businessunits request URL, streams the JSON response and returns the
 * units sorted by name. It also applies the response's "settings" object to static fields on
 * BaseActivity and BookFragment and saves it to the default SharedPreferences. loadAppInfo and
 * loadBookingTerms fetch the first message template of their type for this unit only while their
 * field is still null, so once a value is set a later call makes no request. Equality and hash
 * code depend on the id alone.
 */
package se.talmevia.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.ui.BaseActivity;
import se.talmevia.ui.DialogHelper;
import se.talmevia.ui.fragment.BookFragment;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class BusinessUnit implements Serializable, JSon2<BusinessUnit>, Identifiable {

    private Integer id;
    private String name;
    /**
     * This field is null until loadAppInfo finds a template, and null means the value has not been
     * fetched.
     */
    private String appinfo;

    /**
     * This field is null until loadBookingTerms succeeds, and it is filled the same lazy way as
     * appinfo.
     */
    private String bookingTerms;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppinfo() {
        return appinfo;
    }

    void setAppinfo(String appinfo) {
        this.appinfo = appinfo;
    }

    public String getBookingTerms() {
        return bookingTerms;
    }

    public void setBookingTerms(String bookingTerms) {
        this.bookingTerms = bookingTerms;
    }

    /**
     * Returns the name as it stands, so a unit without a name gives null.
     */
    public String toString() {
        return name;
    }

    public BusinessUnit() {
    }

    public BusinessUnit(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<BusinessUnit> load(final String url, final Context context) throws NoConnectionToServerException {
        // The request asks for the settings and only the id and name of each unit.
        String u = String.format("%s/api/ver2/businessunits.json?forapp=true&response.include=settings&response.include=businessunits.businessunit.id&response.include=businessunits.businessunit.name", url);
        // Any company id other than "-1" narrows the request with a companyid parameter.
        if (!BaseActivity.getCompanyId().equals("-1")) {
            u += "&companyid=" + BaseActivity.getCompanyId();
        }
        JSONParser2 parser = new JSONParser2(u, context);
        try {
            JsonReader reader = parser.getData();
            reader.beginObject();
            // This stays null when the response has no "businessunits" key, so callers can receive
            // null.
            List<BusinessUnit> businessUnits = null;
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "businessunits":
                        businessUnits = parser.getList(BusinessUnit.class);
                        Collections.sort(businessUnits, new Comparator<BusinessUnit>() {
                            @Override
                            public int compare(BusinessUnit o1, BusinessUnit o2) {
                                // Units without a name sort before named ones, and level with
                                // each other.
                                if (o1.getName() == null) {
                                    return o2.getName() == null ? 0 : -1;
                                }
                                // String.compareTo is case-sensitive, so "gym" sorts after "Spa";
                                // for example, [null, "Spa", "Gym"] sorts to [null, "Gym", "Spa"].
                                return o2.getName() == null ? 1 : o1.getName().compareTo(o2.getName());
                            }
                        });
                        break;
                    case "settings":
                        reader.beginObject();
                        // Each setting updates a static runtime value at once, and the editor
                        // saves all of them together in the background after the whole object has
                        // been read.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "showavailableslots":
                                    boolean showAvailableSlots = reader.nextBoolean();
                                    BaseActivity.setShowAvailableSlots(showAvailableSlots);
                                    editor.putBoolean("showavailableslots", showAvailableSlots);
                                    break;
                                case "showtotalslots":
                                    boolean showTotalSlots = reader.nextBoolean();
                                    BaseActivity.setShowTotalSlots(showTotalSlots);
                                    editor.putBoolean("showtotalslots", showTotalSlots);
                                    break;
                                case "numberofdaysahead":
                                    int bookableDays = reader.nextInt();
                                    BookFragment.setBookableDays(bookableDays);
                                    editor.putInt("numberofdaysahead", bookableDays);
                                    break;
                                case "showresourcenamespersonal":
                                    boolean showResourceNamesPerson = reader.nextBoolean();
                                    BookFragment.setShowResourceNamesPerson(showResourceNamesPerson);
                                    editor.putBoolean("showresourcenamespersonal", showResourceNamesPerson);
                                    break;
                                case "showresourcenameslokal":
                                    boolean showResourceNamesRoom = reader.nextBoolean();
                                    BookFragment.setShowResourceNamesRoom(showResourceNamesRoom);
                                    editor.putBoolean("showresourcenameslokal", showResourceNamesRoom);
                                    break;
                                default:
                                    // Unknown settings are skipped so that the reader stays
                                    // aligned with the next key.
                                    reader.skipValue();
                                    break;
                            }
                        }
                        editor.apply();
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            return businessUnits;
        } catch (NoConnectionToServerException e) {
            // Connection failures and I/O or JSON read errors both reach the caller as a new
            // NoConnectionToServerException, and the finally block closes the parser in every
            // case.
            throw new NoConnectionToServerException();
        } catch (IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            parser.close();
        }
    }

    public void loadAppInfo(final Context context) throws NoConnectionToServerException {
        if (appinfo == null) {
            // Fetches templates of type "appInfo" for this unit's id.
            List<MessageTemplate> messageTemplates = MessageTemplate.load(BaseActivity.getApiUrl(), "appInfo", id, context);
            if (Utils.isEmpty(messageTemplates)) {
                // The toast is shown from the main thread, whichever thread this runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showToast(context, context.getText(R.string.unknownError));
                    }
                });
            } else {
                // Only the body of the first template is kept.
                MessageTemplate appInfo = messageTemplates.get(0);
                setAppinfo(appInfo.getBody());
            }
        }
    }

    public void loadBookingTerms(final Context context) throws NoConnectionToServerException {
        if (bookingTerms == null) {
            List<MessageTemplate> templates = MessageTemplate.load(BaseActivity.getApiUrl(), "internetBookingTerms", id, context);
            // No template counts as a server error; bookingTerms then stays null.
            if (Utils.isEmpty(templates)) {
                // The exception is thrown before the field is set, so a later call retries the
                // fetch.
                throw new NoConnectionToServerException();
            }
            setBookingTerms(templates.get(0).getBody());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof BusinessUnit)) return false;

        BusinessUnit that = (BusinessUnit) o;

        // Two units are equal when their ids are equal or both ids are null, and their names are
        // ignored; for example, (5, "A") equals (5, "B").
        return !(id != null ? !id.equals(that.id) : that.id != null);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public BusinessUnit parse(JsonReader reader) {
        // Delegates to Utils.parse with this class to read one unit from the JSON stream.
        return Utils.parse(reader, BusinessUnit.class);
    }

}
