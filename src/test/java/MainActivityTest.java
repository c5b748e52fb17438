/*
 * Robolectric tests that serve a page over HTTPS from ExampleServer with a chosen keystore, launch
 * MainActivity, wait for its toasts and then check the shown text. The launch helper must run
 * first in each fetching test, and stop shuts the server afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import com.raldavik.certificatepinning.MainActivity;
import com.raldavik.certificatepinning.R;
import com.sun.net.httpserver.HttpsServer;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Path page;
    HttpsServer server;
    MainActivity activity;

    void launch(String keystore, String html) throws Exception {
        // The server reads this file on every request, so rewriting it changes what the next fetch
        // gets without restarting the server.
        page = Files.writeString(Path.of("target/page.html"), html);
        server = ExampleServer.start(page.toString(), keystore);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Launch returns once the first fetch has shown its toast.
        awaitToasts(1);
    }

    static void awaitToasts(int count) throws Exception {
        // The wait is at most 300 rounds of 50 ms, about 15 seconds. A timeout does not fail here;
        // the assertions that follow do. Idling the main looper runs work posted back to the UI
        // thread.
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String shown() {
        return ((TextView) activity.findViewById(R.id.txtView)).getText().toString();
    }

    @After
    public void stop() {
        // The server is null when launch threw before starting it. Stopping frees port 443 for the
        // next test.
        if (server != null) server.stop(0);
    }

    @Test
    public void launchShowsFirstParagraph() throws Exception {
        launch("stubs/example.com.p12", "<p>Fish &amp; <b>chips</b></p>");
        // The expected text has the entity decoded and the inner tag stripped.
        assertEquals("Fish & chips", shown());
        assertEquals("Successful!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonFetchesAgain() throws Exception {
        launch("stubs/example.com.p12", "<p>Old</p>");
        Files.writeString(page, "<p>New</p>");
        activity.findViewById(R.id.button).performClick();
        // The toast count covers the whole test, so 2 means one more after launch.
        awaitToasts(2);
        assertEquals("New", shown());
    }

    @Test
    public void unpinnedKeyIsRefused() throws Exception {
        // This keystore's key does not match the pin, so the fetch is expected to fail.
        launch("stubs/attacker.p12", "<p>Forged</p>");
        assertEquals("ERROR!", shown());
        assertEquals("ERROR! Do we have an attacker once again? :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void parseContentTakesFirstParagraph() {
        // The inner class needs an outer instance, so MainActivity is constructed directly without
        // a lifecycle.
        MainActivity.NetworkAPI api = new MainActivity().new NetworkAPI();
        // Only the first paragraph is kept, with its newline, and input with no paragraph gives
        // "ERROR".
        assertEquals("one\ntwo", api.parseContent("<p>one\ntwo</p>\n<p>three</p>"));
        assertEquals("ERROR", api.parseContent("<div>none</div>"));
    }
}
