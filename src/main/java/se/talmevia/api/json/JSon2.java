/*
 * Implemented by types that read one value from a JsonReader.
 */
package se.talmevia.api.json;

import android.util.JsonReader;

import org.json.JSONException;

public interface JSon2<T> {

    T parse(JsonReader json) throws JSONException;
}
