/*
 * Drives AppUpdater's downloadAndInstall against a local HTTP server that serves test APKs. Before
 * each test, the installed app's signing certificate is set from installed.der and listeners are
 * added for the three download events. An APK from this app, signed with the same key, must fire
 * downloadProgress, start the installer and fire downloadComplete. An APK signed by another key,
 * for another package, or one that cannot be fetched must fire downloadError and start no
 * activity.
 */
package hu.sybeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import hu.sybeno.app.stubs.InstalledCertificate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {

    /** Serves the test APKs in src/test/resources/update on this machine; 404 for others. */
    private static HttpServer server;

    private final Page page = new Page();

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port; download reads the port back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = AppUpdaterPluginTest.class.getResourceAsStream(
                    "/update" + exchange.getRequestURI().getPath())) {
                // A missing resource gives a 404 with no body. Length -1 tells HttpServer that no
                // body follows, and an empty file served with 200 is also sent as -1.
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                exchange.sendResponseHeaders(in == null ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Before
    public void listen() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/update/installed.der")) {
            InstalledCertificate.set(page.activity, in.readAllBytes());
        }
        // Each listener's callbackId is the event name itself, so the await calls below can match
        // events by that id.
        for (String event : new String[] {"downloadProgress", "downloadComplete", "downloadError"}) {
            page.post("{\"callbackId\":\"" + event + "\",\"pluginId\":\"AppUpdater\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + event + "\"}}");
        }
    }

    @Test
    public void updateOfThisAppSignedLikeItOpensTheInstaller() {
        assertTrue(download("update.apk").contains("\"success\":true"));
        page.await(out -> out.contains("\"callbackId\":\"downloadProgress\""), 10_000);
        // Page records a started activity in this form: action, data URI, MIME type and intent
        // flags in hex.
        assertEquals("startActivity android.intent.action.VIEW"
            + " data=content://hu.sybeno.app.fileprovider/downloads/sybeno-update.apk"
            + " type=application/vnd.android.package-archive flags=0x10000001",
            page.await(out -> out.startsWith("startActivity"), 10_000));
        page.await(out -> out.contains("\"callbackId\":\"downloadComplete\""), 10_000);
    }

    // One update a test: Robolectric keeps an APK's parsed manifest by its path, and every
    // update is saved under the same name.
    @Test
    public void updateSignedByAnotherKeyOrFailedDownloadGivesDownloadError() {
        assertDownloadError("update-other-key.apk");
        assertDownloadError("missing.apk");
        // With no url option the call is rejected in its own reply, not through a downloadError
        // event.
        assertTrue(page.call("AppUpdater", "downloadAndInstall", "{}")
            .contains("\"success\":false,\"error\":{\"message\":\"Hiányzó URL.\"}"));
    }

    @Test
    public void updateOfAnotherPackageGivesDownloadError() {
        assertDownloadError("update-other-package.apk");
    }

    @Test
    public void downloadCalledAgainBeforeTheFirstEndsReportsOnlyTheLatestOnce() {
        download("missing.apk");
        assertDownloadError("update-other-key.apk");
        // The count is taken after the latest error. One more second must add no lines, so neither
        // the replaced missing.apk download nor a second report of the error appears.
        int seen = page.output.size();
        page.runFor(1_000);
        assertEquals(page.output.toString(), seen, page.output.size());
    }

    private void assertDownloadError(String apk) {
        download(apk);
        page.await(out -> out.contains("\"callbackId\":\"downloadError\""), 10_000);
        // Searches all output, not only the lines since the latest post.
        assertFalse(page.output.toString(), page.output.toString().contains("startActivity"));
    }

    private String download(String apk) {
        return page.call("AppUpdater", "downloadAndInstall",
            "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/" + apk + "\"}");
    }
}
