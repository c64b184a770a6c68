/*
 * Drives the SDK end to end under Robolectric. It points HttpRequest at a local tracking server,
 * initializes the controller, and then hands it a deeplink, a push token and user properties. It
 * then waits for the profile request and for the first_open, deeplink_open and set_push events to
 * show up in the server's log. Finally it prints each received request and stops the server.
 */
import android.app.Application;
import android.net.Uri;

import com.igaworks.v2.core.AbxController;
import com.igaworks.v2.core.AdBrixRm;
import com.igaworks.v2.core.internal.network.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tracker.StubTrackingServer;

/**
 * An app's part, run under Robolectric against the stand-in server: it starts the SDK, hands it a
 * deeplink, a push token and user properties, then prints every request the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        StubTrackingServer server = new StubTrackingServer();
        // Set before initialize, because HttpRequest joins serverUrl onto a relative path when
        // each request object is built.
        HttpRequest.serverUrl = server.url();
        Application app = RuntimeEnvironment.getApplication();

        AbxController controller = AbxController.getInstance();
        controller.initContext(app);
        controller.initialize("exampleappkey", "0123456789abcdefghijkl");

        controller.handleDeeplink(Uri.parse("exampleapp://home?abx_tid=example-ad-key"));
        controller.setRegistrationId("example-push-token");
        AdBrixRm.UserProperties properties = new AdBrixRm.UserProperties();
        properties.userProperties = new JSONObject().put("level", 3).put("nickname", "example");
        properties.user_snapshot_id = "snapshot-1";
        controller.updateUserProperties(properties);

        server.await("/profile", 1, 10000);
        for (String name : new String[] {"first_open", "deeplink_open", "set_push"}) {
            // Polls every 50 ms, at most 200 times (about 10 seconds per name), until the text of
            // the received requests holds "name":"<event>". A name that never arrives only ends
            // its wait, and the loop moves to the next name.
            for (int i = 0; i < 200 && !server.requests().toString().contains("\"name\":\"" + name + "\""); i++) {
                Thread.sleep(50);
            }
        }
        for (StubTrackingServer.Request request : server.requests()) {
            System.out.println(request);
        }
        server.stop();
    }
}
