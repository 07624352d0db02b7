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
        Server server = Server.shared();
        System.out.println("server stand-in: " + server.url());
        boolean done = run(Session.class);
        server.stop();
        System.exit(done ? 0 : 1);
    }

    /** Runs a session class on the host through JUnit and prints its failures; true if it finished. */
    static boolean run(Class<?> session) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(session);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        return result.wasSuccessful();
    }
}
