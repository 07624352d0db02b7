package com.obvinia.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obvinia.android.GlobalVars;
import com.obvinia.server.Server;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void server() throws Exception {
        Server.shared();
    }

    @Test
    public void signInWithAListedAccountKeepsUidAndToken() throws Exception {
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
            assertTrue(e.getMessage().endsWith("Invalid email or password"));
            assertEquals(-1, GlobalVars.uid);
        }
    }

    @Test
    public void theLicenceCheckRefusesRegistration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiClient.login(context, "user@example.com", "secret");

        StringBuilder error = new StringBuilder();
        assertFalse(ApiClient.existsDevice("device-1", error));
        assertEquals(0, GlobalVars.cid);

        StringBuilder body = new StringBuilder();
        assertEquals(HttpURLConnection.HTTP_OK, ApiClient.readResponse(ApiClient.openGetConnection("/canRegisterAuth/42"), body));
        assertEquals("false", body.toString());

        StringBuilder reply = new StringBuilder();
        assertEquals(0, ApiClient.postJsonWithReauth(context, "/registerAuth2", "{\"uid\":42}", 4, reply));
    }
}
