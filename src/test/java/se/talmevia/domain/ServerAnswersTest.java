/*
 * Checks how the app handles unusual server answers. An empty 204 reply to a list request gives an
 * empty list. A null terms flag in a person record does not stop the fields after it from being
 * read. For a centre the server does not know, loading app info shows an error toast, while
 * loading booking terms throws NoConnectionToServerException.
 */
package se.talmevia.domain;

import android.os.Looper;
import android.util.JsonReader;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.talmevia.AppTestSupport;
import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.wellness.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerAnswersTest extends AppTestSupport {

    @Test
    public void aListAnsweredWithNoContentIsEmpty() throws Exception {
        // Port 0 lets the system pick a free port. The reply is status 204 with no body.
        HttpServer noContent = reply(0, 204, "");
        try {
            JSONParser2 parser = new JSONParser2("http://127.0.0.1:" + noContent.getAddress().getPort()
                    + "/api/ver2/products.json", null);
            // An empty body must give an empty list rather than a parse failure.
            assertTrue(parser.getList(Product.class).isEmpty());
        } finally {
            noContent.stop(0);
        }
    }

    @Test
    public void aPersonWhoseTermsFlagIsNullIsStillRead() throws Exception {
        Person person = new Person().parse(new JsonReader(new StringReader(
                "{\"id\":11,\"acceptedbookingterms\":null,\"authtoken\":\"token-11\"}")));
        // The token after the null value is still read.
        assertEquals("token-11", person.getToken());
    }

    @Test
    public void aCentreWithoutMessagesGivesAToastForInfoAndAServerErrorForTerms() throws Exception {
        start();
        // The server has no centre with id 99.
        BusinessUnit unknown = new BusinessUnit(99, "Nowhere");
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // Runs off the main thread twice. get() waits for each run and rethrows anything it
            // threw, wrapped in ExecutionException.
            for (int i = 0; i < 2; i++) {
                worker.submit(() -> {
                    unknown.loadAppInfo(context());
                    return null;
                }).get();
            }
        } finally {
            worker.shutdown();
        }
        // The toast is posted to the main looper, so it appears only once that looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context().getString(R.string.unknownError), ShadowToast.getTextOfLatestToast());
        // Unlike loadAppInfo, this call throws instead of showing a toast.
        assertThrows(NoConnectionToServerException.class, () -> unknown.loadBookingTerms(context()));
    }
}
