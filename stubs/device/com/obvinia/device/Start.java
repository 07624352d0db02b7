/*
 * The start: runs the app on its host (Robolectric, a stand-in for the device) with the server
 * stand-in on a free local port, and reads commands from standard input (see Session).
 */
package com.obvinia.device;

import com.obvinia.server.Server;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Server server = Server.shared();
        System.out.println("server stand-in: " + server.url());
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
