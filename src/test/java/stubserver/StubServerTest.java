package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The setting (hosts file, trust store, port 443) carries a request by hostname to the server stand-in. */
public class StubServerTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String get(String url) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void versionJsonByHostname() throws Exception {
        String json = get("https://cdn-a.example/base/app/version/sherlock.json");
        assertTrue(json, json.contains("\"versionminimumandroid\":\"1.0\""));
    }

    @Test
    public void serialCheckRefuses() throws Exception {
        String reply = get("https://vendor.example/serialcheck/SerialCheck.php?UUID=1.0&SERIAL=0A1B2C");
        assertTrue(reply, reply.contains("APPROVED: False") && !reply.contains("APPROVED: True"));
    }
}
