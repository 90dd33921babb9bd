/*
 * Fetches one JSON document over HTTP and reads it with a streaming JsonReader, either raw or into
 * JSon2 objects and lists. The constructor only builds the URL and credentials; the first getData,
 * getObject or getList call sends the request, and once a reader exists later calls reuse it
 * instead of fetching again. close releases the reader. Network, HTTP and parsing failures reach
 * callers as NoConnectionToServerException, or its subclass UnauthorizedException for HTTP 401.
 */
package se.talmevia.api.json;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import se.talmevia.ui.BaseActivity;
import se.talmevia.util.HttpMethod;
import se.talmevia.util.Utils;
import se.talmevia.wellness.R;

public class JSONParser2 {

    private final URL feedUrl;
    private HttpMethod method;
    /**
     * The open reader, which doubles as the fetch cache; it stays null until a response with a
     * body arrives.
     */
    private JsonReader data;
    /**
     * Zero until a fetch gets a response.
     */
    private int responseCode;
    private String username, password;

    public JSONParser2(String feedUrl, Context context) {
        this(feedUrl, HttpMethod.GET, context);
    }

    public JSONParser2(String feedUrl, HttpMethod method, Context context) {
        try {
            // The separator lets apikey follow; without a Context nothing follows, so the URL ends
            // in ? or &.
            if (feedUrl.contains("?"))
                feedUrl += "&";
            else
                feedUrl += "?";
            if (context != null) {
                this.feedUrl = new URL(feedUrl + "apikey=" + context.getString(R.string.apikey));
                // Username and password each fall back to BaseActivity separately when Utils has
                // none.
                username = Utils.getUsername(context);
                if (username == null)
                    username = BaseActivity.getUsername();
                password = Utils.getPassword(context);
                if (password == null)
                    password = BaseActivity.getPassword();
            } else {
                this.feedUrl = new URL(feedUrl);
            }
            this.method = method;
        } catch (final MalformedURLException e) {
            // A malformed URL is logged and rethrown unchecked, so callers need not declare it.
            Log.e("brpdebug", "could not init json base parser", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Will get the next element in the data and parse it into an object of type
     * T. Nest using beginObject, endObject, beginArray and endArray
     * 
     * @throws NoConnectionToServerException
     */
    public <T extends JSon2<?>> T getObject(Class<T> jsonClass) throws NoConnectionToServerException {

        data = getData();
        try {
            // newInstance needs an accessible no-argument constructor; reflection and parse
            // failures are reported as no connection.
            final T t = jsonClass.newInstance();
            @SuppressWarnings("unchecked")
            T t2 = (T) t.parse(data);
            return t2;
        } catch (IllegalAccessException | InstantiationException | JSONException e) {
            throw new NoConnectionToServerException();
        }
    }

    public <T extends JSon2<?>> List<T> getList(Class<T> jsonClass) throws NoConnectionToServerException {

        data = getData();
        try {
            final List<T> result = new ArrayList<T>();
            // A response without a body, such as 204, yields an empty list.
            if (data == null)
                return result;
            // A body that is not an array, such as an error object read from the error stream, is
            // consumed and gives an empty list.
            if (data.peek() != JsonToken.BEGIN_ARRAY) {
                data.skipValue();
                return result;
            }
            data.beginArray();
            while (data.hasNext()) {
                final T t = jsonClass.newInstance();
                @SuppressWarnings("unchecked")
                T t2 = (T) t.parse(data);
                // Elements for which parse returns null are dropped.
                if (t2 != null)
                    result.add(t2);
            }
            data.endArray();

            return result;
        } catch (JSONException | InstantiationException | IllegalAccessException | IOException e) {
            throw new NoConnectionToServerException();
        }
    }

    public void close() {
        try {
            if (data != null)
                data.close();
        } catch (final IOException e) {
            // nothing to do, we are closing..
        }
    }

    private JsonReader fetchData() throws NoConnectionToServerException {
        HttpURLConnection c = null;
        try {
            // Cached reader: a second call sends no new request.
            if (data != null)
                return data;

            c = (HttpURLConnection) feedUrl.openConnection();
            c.setRequestMethod(method.name());
            // Basic auth is sent only when both values are non-empty; NO_WRAP keeps the Base64
            // text on one header line.
            if (Utils.notEmpty(username) && Utils.notEmpty(password)) {
                final String userpass = username + ":" + password;
                final String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                c.setRequestProperty("Authorization", basicAuth);
            }

            // Connects within 5 s and waits up to 20 s between reads.
            c.setConnectTimeout(5000);
            c.setReadTimeout(20000);

            // Sends the request; the status decides which stream, if any, is parsed.
            responseCode = c.getResponseCode();
            InputStream s = null;
            // Status 200 reads the body, 204 yields a null reader, 404 and 401 throw, and any
            // other status, e.g. 500, parses the error stream, so callers check isOk.
            if (responseCode == HttpURLConnection.HTTP_OK)
                s = c.getInputStream();
            else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT)
                s = null;
            else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                throw new NoConnectionToServerException();
            else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                throw new UnauthorizedException();
            else
                s = c.getErrorStream();

            if (s != null)
                data = new JsonReader(new InputStreamReader(s, "utf-8"));

            return data;
        } catch (final NoConnectionToServerException e) {
            // Rethrows 404 and 401 failures, UnauthorizedException included, after releasing the
            // connection.
            if (c != null)
                c.disconnect();
            throw e;
        } catch (final UnknownHostException | SocketException | InterruptedIOException e) {
            // Network failures map to the same exception without logging.
            throw new NoConnectionToServerException();
        } catch (final Exception e) {
            Log.e("brpdebug", "could not start parsing", e);
            if (c != null)
                c.disconnect();
            throw new NoConnectionToServerException();
        }
    }

    /**
     * This starts fetching the feed
     * 
     * @return the {@link JsonReader} or <code>null</code> if the response
     *         had no body
     */
    public JsonReader getData() throws NoConnectionToServerException {
        return fetchData();
    }

    public boolean isOk() {
        // Integer division groups statuses by hundreds: 204 gives 2 and passes, 404 gives 4, and
        // the initial 0 fails.
        return responseCode / 100 == 2;
    }
}
