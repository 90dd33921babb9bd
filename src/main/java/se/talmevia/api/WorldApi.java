/*
 * Looks up a licence's installation settings on the installations server and pulls server
 * addresses from them. The request carries no apikey or credentials, since JSONParser2 gets no
 * Context. The web address is stored in default shared preferences as webUrl, and the API address
 * is returned.
 */
package se.talmevia.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.JsonReader;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class WorldApi {

    public static String getSettingsFromWorld(final Context context, String licenceId) {
        String apiUrl = null;
        String webUrl = null;
        final String myurl = context.getString(R.string.installationsUrl) + "/api/installationInfo?licenceid=" + licenceId;
        final JSONParser2 json = new JSONParser2(myurl, null);
        try {
            final JsonReader dataJson = json.getData();
            dataJson.beginObject();
            // Skips members until settings; if it is missing, nextName fails at the object's end
            // and the catch below takes over.
            while (!dataJson.nextName().equals("settings")) {
                dataJson.skipValue();
            }
            dataJson.beginArray();
            while (dataJson.hasNext()) {
                dataJson.beginObject();
                // value starts empty so that entries without one are ignored below.
                String name = null, value = "";
                while (dataJson.hasNext()) {
                    final String dataName = dataJson.nextName();
                    switch (dataName) {
                    case "name":
                        name = dataJson.nextString();
                        break;
                    case "value":
                        value = dataJson.nextString();
                        break;
                    default:
                        dataJson.skipValue();
                    }

                }
                if (Utils.notEmpty(value)) {
                    // webServer2 beats webServer in either order: after webServer sets webUrl,
                    // webServer2 still overwrites it, but not the reverse.
                    if ("grailsServer".equals(name))
                        apiUrl = Utils.removeEndingSlash(value);
                    else if ("webServer2".equals(name))
                        webUrl = Utils.removeEndingSlash(value);
                    else if (webUrl == null && "webServer".equals(name))
                        webUrl = Utils.removeEndingSlash(value);
                }
                dataJson.endObject();
            }
            dataJson.endArray();

            if (webUrl != null)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("webUrl", webUrl).apply();
        } catch (final Exception e) {
        } finally {
            json.close();
        }

        // After a swallowed failure this holds whatever grailsServer value was read before it, or
        // null, and webUrl is not saved.
        return apiUrl;
    }
}
