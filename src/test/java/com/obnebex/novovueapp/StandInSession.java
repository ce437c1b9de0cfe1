package com.obnebex.novovueapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obnebex.novovueapp.miracast.ConnectionService;
import com.obnebex.novovueapp.network.AppSystemServiceClient;
import com.obnebex.novovueapp.network.CommTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * A session with the stand-in receiver, started in-process: CommTask connects to it as "Alice",
 * the way LoginActivity would.
 */
final class StandInSession {
    final StandIns standIn;
    final CommTask commTask = CommTask.getInstance();

    StandInSession(String... users) throws Exception {
        ArrayList<String> args = new ArrayList<String>(Arrays.asList(users));
        // The caller's user arguments come first. For example, ("--user", "Bob") becomes "--user
        // Bob --only receiver --discovery off --quiet".
        args.addAll(Arrays.asList("--only", "receiver", "--discovery", "off", "--quiet"));
        standIn = StandIns.start(args.toArray(new String[0])); // waits for ports another run still holds
        // What the login screen sets before any session.
        LoginActivity.mConnectionService = new ConnectionService();
        LoginActivity.m_version = "V1.0";
        commTask.startThread();
        commTask.set_device_name("Alice");
        commTask.setUserDisconnect(false);
        commTask.startRun("127.0.0.1");
    }

    void waitForUserList() throws InterruptedException {
        // Being connected is not enough: the wait also needs Alice's own record to have arrived
        // from the receiver.
        waitFor("the user list", () -> commTask.isConnected && commTask.getMyselfRecord() != null);
    }

    void close() {
        commTask.setUserDisconnect(true);
        commTask.sendCmdToConnectionMgr(1);
        commTask.stopRun();
        commTask.setIsRemoteControlConnection(false);
        // The instance comes from CommTask.getInstance, so its client records are cleared here
        // rather than left for a later session that gets the same instance.
        commTask.client_record.clear();
        AppSystemServiceClient.getInstance().stop_run();
        standIn.close();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling the main looper lets work the app posted run while the test waits, and the 20
            // ms sleep gives the network threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
