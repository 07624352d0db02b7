/*
 * Tests ApiClient's sign-in, device check and JSON posting against the shared local Server, and in
 * some tests against a second HttpServer that answers every path except sign-in and the device
 * check with a fixed status. The system property obvinia.api.url is state shared by all tests:
 * answerOthersWith points it at the second server, and the @After method points it back at the
 * shared server. That way a test that changes the URL does not leave later tests talking to a
 * server that fails everything.
 */
package com.obvinia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obvinia.android.GlobalVars;
import com.obvinia.server.Server;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void server() throws Exception {
        Server.shared();
    }

    private HttpServer other;

    /**
     * Points the app at a server that signs anyone in and knows the device, and answers every
     * other request with the status and no body.
     */
    private void answerOthersWith(int status) throws IOException {
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Sign-in always succeeds with uid 42 and the device check with cid 7. Signing in
            // again inside postJsonWithReauth can therefore succeed while the posted path keeps
            // getting the failing status.
            String body = path.equals("/loginAuth") ? "{\"uid\":42,\"token\":\"t\"}" : path.startsWith("/existsAuth/") ? "{\"cid\":7}" : null;
            exchange.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer that no body follows. The two bodies are ASCII, so
            // String.length equals their byte count.
            exchange.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : body.length());
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes());
            }
            exchange.close();
        });
        other.start();
        System.setProperty("obvinia.api.url", "http://127.0.0.1:" + other.getAddress().getPort());
    }

    @After
    public void backToTheStandIn() throws Exception {
        // other is still null when a test used only the shared server; then there is nothing to
        // stop or restore.
        if (other != null) {
            other.stop(0);
            System.setProperty("obvinia.api.url", Server.shared().url());
        }
    }

    @Test
    public void anErrorWithoutABodyIsReturnedAsItsStatus() throws Exception {
        answerOthersWith(500);
        StringBuilder reply = new StringBuilder();
        // The expected result is the bare status, and nothing is appended to reply because the
        // response had no body.
        assertEquals(500, ApiClient.postJsonWithReauth(RuntimeEnvironment.getApplication(), "/devicefiles", "{}", 4, reply));
        assertEquals("", reply.toString());
    }

    /**
     * Each 403 leads to a new sign-in that succeeds, so only the retry limit ends the call. The
     * timeout fails the test instead of hanging if the limit is not reached.
     */
    @Test(timeout = 30000)
    public void aRefusalThatOutlastsSigningInAgainEndsAfterTheRetries() throws Exception {
        answerOthersWith(HttpURLConnection.HTTP_FORBIDDEN);
        StringBuilder reply = new StringBuilder();
        assertEquals(HttpURLConnection.HTTP_FORBIDDEN, ApiClient.postJsonWithReauth(RuntimeEnvironment.getApplication(), "/devicefiles", "{}", 4, reply));
    }

    @Test
    public void signInWithAListedAccountKeepsUidAndToken() throws Exception {
        // The test expects the shared server to give this account uid 42.
        ApiClient.login(RuntimeEnvironment.getApplication(), "user@example.com", "secret");

        assertEquals(42, GlobalVars.uid);
        assertNotNull(GlobalVars.token);
    }

    @Test
    public void wrongPasswordFailsWithTheServersMessage() {
        try {
            ApiClient.login(RuntimeEnvironment.getApplication(), "user@example.com", "wrong");
            fail("signed in with a wrong password");
        } catch (ServiceException e) {
            // endsWith allows the exception message to carry text before the server's own message.
            assertTrue(e.getMessage().endsWith("Invalid email or password"));
            assertEquals(-1, GlobalVars.uid);
        }
    }

    @Test
    public void theLicenceCheckRefusesRegistration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiClient.login(context, "user@example.com", "secret");

        StringBuilder error = new StringBuilder();
        // The shared server is expected not to know device-1, so the check fails and cid stays 0.
        assertFalse(ApiClient.existsDevice("device-1", error));
        assertEquals(0, GlobalVars.cid);

        StringBuilder body = new StringBuilder();
        // Queries the licence endpoint for uid 42 directly; its body "false" is why the
        // registration below is expected to be refused.
        assertEquals(HttpURLConnection.HTTP_OK, ApiClient.readResponse(ApiClient.openGetConnection("/canRegisterAuth/42"), body));
        assertEquals("false", body.toString());

        StringBuilder reply = new StringBuilder();
        // The refused registration is expected to come back as 0, not as an HTTP status.
        assertEquals(0, ApiClient.postJsonWithReauth(context, "/registerAuth2", "{\"uid\":42}", 4, reply));
    }
}
