package com.jalnerex.dushiguizeguaitan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on these machines: Robolectric, the Android host here, creates MainActivity as
 * Android would, which brings up GuaiService on port 4051, then it keeps running until it is stopped
 * (Ctrl-C). Not part of the tests; README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started; GuaiService serves http://127.0.0.1:4051/ ("
                + (activity.http.isAlive() ? "up" : "down") + "). Stop with Ctrl-C.");
        // Joining its own thread never returns, keeping the JVM and the server up until the
        // process is killed.
        Thread.currentThread().join();
    }
}
