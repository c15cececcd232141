/*
 * Drives the app through one session as its UI would, printing every answer and stream event:
 * bonding, permission, connecting, sending a command and getting the reply, sharing a log, and
 * disconnecting. The steps must run in this order, since connecting needs the granted permission
 * and sending needs the open socket.
 */
package com.caltavel.tesla_battery_diag;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric, as Android, launches MainActivity from the manifest's launcher entry, its
 * Bluetooth shadows are the adapter and the ELM327, and this class plays the Flutter UI, printing
 * each answer and event. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        FlutterUi.bond(FlutterUi.device("00:1D:A5:68:98:8B", "OBDII"), FlutterUi.device("11:22:33:44:55:66", "Headphones"));
        FlutterUi ui = new FlutterUi();
        System.out.println("started: " + ui.activity.getClass().getName());
        // Registered before any call so that the reply fed in later gets printed; carriage returns
        // are escaped to keep each event on one line.
        ui.listen(event -> System.out.println("elm327/stream event: " + event.toString().replace("\r", "\\r")));

        System.out.println("hasPermission -> " + ui.call("hasPermission"));
        // The dialog is still open, so call returns after its wait runs out with no answer yet,
        // and the answer is printed once the result arrives.
        FlutterUi.Answer request = ui.call("requestPermission");
        System.out.println("requestPermission asks for " + String.join(", ", shadowOf(ui.activity).getLastRequestedPermission().requestedPermissions));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Plays the user's answer to the dialog under request code 42, the code the app asked
        // with.
        ui.activity.onRequestPermissionsResult(42, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("requestPermission, allowed by the user -> " + request);

        System.out.println("listDevices -> " + ui.call("listDevices"));
        System.out.println("connect -> " + ui.call("connect"));

        System.out.println("send {cmd: ATZ} -> " + ui.call("send", "cmd", "ATZ"));
        // Every device shares one Robolectric socket, so this sink holds what the app wrote: the
        // command followed by a carriage return.
        PipedInputStream sent = shadowOf(FlutterUi.socket()).getOutputStreamSink();
        byte[] buf = new byte[64];
        System.out.println("the adapter got: " + new String(buf, 0, sent.read(buf), StandardCharsets.US_ASCII).replace("\r", "\\r"));
        // Fed into the app's reading thread and idled until the listener above prints it as an
        // event.
        FlutterUi.reply("ELM327 v1.5\r\r>");

        System.out.println("shareLog {name: trip.txt} -> " + ui.call("shareLog", "name", "trip.txt", "content", "ATZ -> ELM327 v1.5"));
        Intent chooser = shadowOf(ui.activity).getNextStartedActivity();
        // The chooser wraps the send intent, whose stream extra is the content URI of the written
        // log.
        Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            System.out.println("shared " + log + " in \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        System.out.println("disconnect -> " + ui.call("disconnect") + ", socket connected: " + FlutterUi.socket().isConnected());
        // Asked after disconnecting; the app does not handle this method, so it answers not
        // implemented.
        System.out.println("readVin -> " + ui.call("readVin"));
    }
}
