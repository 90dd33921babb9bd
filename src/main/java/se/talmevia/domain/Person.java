/*
 * Authenticates the current user against the persons endpoint and records who they are. load reads
 * the first person in the response, saves its id and booking-terms flag to the default shared
 * preferences and returns it. parse maps the JSON fields onto a Person. acceptBookingTerms sends a
 * PUT for the id given by Utils.getPersonId.
 */
package se.talmevia.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.util.HttpMethod;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class Person implements JSon2<Person> {

    private Integer id;
    private String firstName;
    /**
     * Stays true when the response has no acceptedbookingterms field, so a missing value counts as
     * accepted.
     */
    private Boolean acceptedBookingTerms = true;
    private String token;

    public static Person authenticate(String baseUrl, Context c, boolean tokenAuthentication) throws NoConnectionToServerException {
        return load(baseUrl, c, tokenAuthentication);
    }

    /**
     * With tokenAuthentication the query asks the server to include an auth token, which parse
     * stores in token. Returns null when the list is empty or when any error other than
     * NoConnectionToServerException occurs; that exception is rethrown to the caller.
     */
    private static Person load(String baseUrl, Context c, boolean tokenAuthentication) throws NoConnectionToServerException {
        String url = String.format(Locale.US, "%s/api/ver2/persons.json", baseUrl);
        if (tokenAuthentication) {
            url += "?requestauthtoken=true";
        }

        JSONParser2 p = new JSONParser2(url, c);
        try {
            p.getData().beginObject();
            p.getData().nextName();
            List<Person> l = p.getList(Person.class);

            if (l.size() > 0) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                Person person = l.get(0);
                edit.putInt("personId", person.id);
                edit.putBoolean("acceptedBookingTerms", person.acceptedBookingTerms);
                // apply writes the preferences asynchronously, so the values may not be on disk
                // yet when the person is returned.
                edit.apply();
                return person;
            }
        } catch (NoConnectionToServerException e) {
            throw e;
        } catch (Exception e) {
            Log.i("brpdebug", "Could not authenticate user", e);
        } finally {
            p.close();
        }

        return null;
    }

    @Override
    public Person parse(JsonReader data) throws JSONException {
        try {
            Person p = new Person();
            data.beginObject();
            while (data.hasNext()) {
                String next = data.nextName();
                if (next.equals("id")) {
                    p.id = data.nextInt();
                } else if (next.equals("firstName")) {
                    p.firstName = data.nextString();
                } else if (next.equals("acceptedbookingterms")) {
                    // Accepts both a JSON string and a JSON boolean. For a string, Boolean.valueOf
                    // gives true only for true in any letter case, so "yes" becomes false. Any
                    // other token, such as null, is skipped and the default is kept.
                    if (data.peek() == JsonToken.STRING) {
                        p.acceptedBookingTerms = Boolean.valueOf(data.nextString());
                    } else if (data.peek() == JsonToken.BOOLEAN) {
                        p.acceptedBookingTerms = data.nextBoolean();
                    } else {
                        data.skipValue();
                    }
                } else if (next.equals("authtoken")) {
                    p.token = data.nextString();
                } else {
                    data.skipValue();
                }
            }
            data.endObject();

            return p;
        } catch (IOException e) {
            return null;
        }
    }

    public static void acceptBookingTerms(Context c) throws NoConnectionToServerException {
        // Locale.US keeps the %d person id in ASCII digits whatever the device locale is.
        String url = String.format(Locale.US, "%s/api/ver2/persons/%d.json?acceptedbookingterms=true", c.getString(R.string.url), Utils.getPersonId(c));

        JSONParser2 parser = new JSONParser2(url, HttpMethod.PUT, c);
        try {
            // Only getData is called and no response is parsed; the parser is closed even if the
            // call throws.
            parser.getData();
        } finally {
            parser.close();
        }
    }

    public String getToken() {
        return token;
    }
}
