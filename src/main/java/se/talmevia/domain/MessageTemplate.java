/*
 * Fetches message templates from the server and parses each one from JSON, keeping only its body
 * text. load builds the request URL and opens a JSONParser2 on it. It then steps into the wrapping
 * object and hands the list inside to getList, which uses parse for each element.
 */
package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;

public class MessageTemplate implements JSon2<MessageTemplate> {
    private String body;

    public String getBody() {
        return body;
    }

    void setBody(String body) {
        this.body = body;
    }

    /**
     * Returns the templates for one type, business unit and the device language; a null
     * businessUnitId is formatted as the text null. Any IOException becomes
     * NoConnectionToServerException, and the parser is closed on every path.
     */
    public static List<MessageTemplate> load(String url, String type, Integer businessUnitId, Context context) throws NoConnectionToServerException {
        String language = Locale.getDefault().getLanguage();
        String messageUrl = String.format("%s/api/ver2/messages.json?type=%s&businessunitid=%s&language=%s", url, type, businessUnitId, language);
        JSONParser2 p = new JSONParser2(messageUrl, context);
        List<MessageTemplate> l = null;
        try {
            p.getData().beginObject();
            // Skips the single key of the wrapping object without checking its name; the list is
            // expected as its value.
            p.getData().nextName();
            l = p.getList(MessageTemplate.class);
            p.getData().endObject();
        } catch (NoConnectionToServerException | IOException e) {
            throw new NoConnectionToServerException();
        } finally {
            p.close();
        }
        return l;
    }

    @Override
    public MessageTemplate parse(JsonReader data) throws JSONException {
        MessageTemplate e;
        try {
            data.beginObject();
            e = new MessageTemplate();
            while (data.hasNext()) {
                String s = data.nextName();
                if (s.equals("body")) {
                    e.setBody(data.nextString());
                } else {
                    data.skipValue();
                }
            }
            data.endObject();
        } catch (IOException io) {
            e = null;
        }
        return e;
    }
}
