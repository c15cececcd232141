/*
 * Checks each method the activity answers on its method channel, and its stream channel, against
 * Robolectric's shadows of the Bluetooth adapter, devices and socket. Every test starts the app
 * from its launcher entry through FlutterUi. The devices bonded and the permissions granted
 * beforehand decide what the app finds, and the shared shadow socket shows what the app wrote and
 * feeds it what it reads. Failures are checked by their error codes.
 */
package com.caltavel.tesla_battery_diag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String OBD = "00:1D:A5:68:98:8B", PHONE = "11:22:33:44:55:66", VGATE = "66:55:44:33:22:11";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants only the connect permission, which the tests find enough for hasPermission,
     * listDevices, connect, and for requestPermission to answer true at once.
     */
    private void grant() { shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT); }

    /**
     * Returns an activity that is already connected: OBD is the only bonded device and nothing is
     * stored yet, so connect without an address must pick it.
     */
    private FlutterUi connected() throws Exception {
        FlutterUi.bond(FlutterUi.device(OBD, "OBDII"));
        grant();
        FlutterUi ui = new FlutterUi();
        assertEquals(OBD, ((Map<?, ?>) ui.call("connect").value).get("address"));
        return ui;
    }

    @Test
    public void startsFromTheLauncherWithTheScreenKeptOnAndRefusesUnknownMethods() throws Exception {
        FlutterUi ui = new FlutterUi();
        assertTrue((ui.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The activity does not handle readVin, so the channel answers not implemented rather than
        // an error.
        assertTrue(ui.call("readVin").notImplemented);
    }

    @Test
    public void listDevicesNeedsThePermissionAndAnAdapter() throws Exception {
        FlutterUi.bond(FlutterUi.device(OBD, "OBDII"), FlutterUi.device(PHONE, null));
        FlutterUi ui = new FlutterUi();
        assertEquals(List.of(), ui.call("listDevices").value);
        grant();
        // The order follows the bonding order, and the nameless PHONE is listed under the name ?;
        // before the grant the same call gave an empty list, not an error.
        assertEquals(List.of(Map.of("name", "OBDII", "address", OBD), Map.of("name", "?", "address", PHONE)),
                ui.call("listDevices").value);
        // With Bluetooth reported unsupported, the app finds no adapter and again answers an empty
        // list.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(List.of(), ui.call("listDevices").value);
    }

    @Test
    public void hasPermissionFollowsTheGrant() throws Exception {
        FlutterUi ui = new FlutterUi();
        assertEquals(false, ui.call("hasPermission").value);
        grant();
        assertEquals(true, ui.call("hasPermission").value);
    }

    @Test
    public void requestPermissionAsksAndAnswersWithTheDialogsResult() throws Exception {
        FlutterUi ui = new FlutterUi();
        FlutterUi.Answer answer = ui.call("requestPermission");
        PermissionsRequest asked = shadowOf(ui.activity).getLastRequestedPermission();
        assertEquals(42, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                asked.requestedPermissions);
        // call has given up waiting: the answer stays pending until the dialog's result is
        // delivered.
        assertFalse(answer.done);
        ui.activity.onRequestPermissionsResult(42, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(false, answer.value);

        grant();
        // Once the permission is already granted, the request answers true without any dialog
        // result being delivered.
        assertEquals(true, ui.call("requestPermission").value);
    }

    @Test
    public void connectToAnAddressAnswersTheAddressForANamelessDeviceAndRemembersIt() throws Exception {
        FlutterUi.bond(FlutterUi.device(PHONE, null));
        grant();
        FlutterUi ui = new FlutterUi();
        // A device with no name is reported with its address as the name.
        assertEquals(Map.of("name", PHONE, "address", PHONE), ui.call("connect", "address", PHONE).value);
        assertTrue(FlutterUi.socket().isConnected());
        // The connected address is stored as last_addr in the elm preferences, which a later
        // connect without an address reads.
        assertEquals(PHONE, app.getSharedPreferences("elm", 0).getString("last_addr", null));
    }

    @Test
    public void connectWithoutAddressTriesTheLastDeviceThenAdapterNames() throws Exception {
        FlutterUi.bond(FlutterUi.device(PHONE, "Pixel"), FlutterUi.device(OBD, "vLinker MC"), FlutterUi.device(VGATE, "Vgate"));
        grant();
        FlutterUi ui = new FlutterUi();
        // With nothing stored, connect answers OBD rather than PHONE, which was bonded first;
        // commit below writes synchronously, so the next connect already sees PHONE.
        assertEquals(Map.of("name", "vLinker MC", "address", OBD), ui.call("connect").value);
        app.getSharedPreferences("elm", 0).edit().putString("last_addr", PHONE).commit();
        BluetoothSocket first = FlutterUi.socket();
        ShadowBluetoothDevice.reset(); // the next device gets a socket of its own
        assertEquals(Map.of("name", "Pixel", "address", PHONE), ui.call("connect").value);
        assertFalse(first.isConnected());
        assertTrue(FlutterUi.socket().isConnected());
    }

    @Test
    public void connectErrors() throws Exception {
        FlutterUi.bond(FlutterUi.device(PHONE, "Pixel"));
        FlutterUi ui = new FlutterUi();
        // Without the permission the code is perm; once it is granted, with only PHONE bonded and
        // nothing stored, connect without an address fails with connect, and so does an unparsable
        // address.
        assertEquals("perm", ui.call("connect").error);
        grant();
        assertEquals("connect", ui.call("connect").error);
        assertEquals("connect", ui.call("connect", "address", "not an address").error);
        // Robolectric's socket fails its connect once it is closed.
        shadowOf(FlutterUi.socket()).setConnectException(new IOException("refused"));
        FlutterUi.socket().close();
        FlutterUi.Answer refused = ui.call("connect", "address", PHONE);
        assertEquals("connect", refused.error);
        // The connect exception's message comes back as the error message.
        assertEquals("refused", refused.value);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With no adapter the code is noadapter, even though the permission is granted.
        assertEquals("noadapter", ui.call("connect").error);
    }

    @Test
    public void sendWritesTheCommandAndACarriageReturn() throws Exception {
        FlutterUi ui = connected();
        assertEquals(true, ui.call("send", "cmd", "010C").value);
        // Without cmd only the carriage return is written, which is why the bytes read below end
        // in two of them.
        assertEquals(true, ui.call("send").value);
        PipedInputStream sent = shadowOf(FlutterUi.socket()).getOutputStreamSink();
        byte[] bytes = new byte[sent.available()];
        sent.read(bytes);
        assertEquals("010C\r\r", new String(bytes, StandardCharsets.US_ASCII));
        // Closing the sink makes the app's next write fail, and send reports that with the code
        // send.
        sent.close();
        assertEquals("send", ui.call("send", "cmd", "010C").error);
    }

    @Test
    public void streamDeliversTheAdaptersChunksOnTheMainThreadUntilCancelled() throws Exception {
        FlutterUi ui = connected();
        List<Object> events = new ArrayList<>();
        // Each event records whether it arrived on the main looper, so a delivery straight from
        // the reading thread would show up as a different entry.
        ui.listen(event -> events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off the main thread"));
        FlutterUi.reply("41 0C 1A F8\r>");
        assertEquals(List.of("41 0C 1A F8\r>"), events);
        ui.messenger.cancel("elm327/stream", null);
        FlutterUi.reply("NO DATA\r>");
        assertEquals(1, events.size());

        ui.listen(events::add);
        shadowOf(FlutterUi.socket()).getInputStreamFeeder().close(); // the link drops
        // Closing the feeder ends the app's input stream; this waits up to 100 idle rounds for the
        // event that follows.
        for (int i = 0; i < 100 && events.size() < 2; i++) FlutterUi.idle();
        // The drop arrives as an error event with the code disconnected and the app's message, and
        // any send afterwards fails with the code send.
        assertEquals("error disconnected: З'єднання з адаптером втрачено", events.get(events.size() - 1));
        assertEquals("send", ui.call("send", "cmd", "010C").error);
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception {
        FlutterUi ui = connected();
        assertEquals(true, ui.call("disconnect").value);
        assertFalse(FlutterUi.socket().isConnected());
    }

    @Test
    public void destroyingTheActivityDisconnects() throws Exception {
        // Taking the activity through pause, stop and destroy closes the connection without a
        // disconnect call.
        connected().controller.pause().stop().destroy();
        assertFalse(FlutterUi.socket().isConnected());
    }

    @Test
    public void shareLogSharesTheFileThroughTheFileProvider() throws Exception {
        FlutterUi ui = new FlutterUi();
        assertEquals(true, ui.call("shareLog", "name", "trip.txt", "content", "Батарея: 97%").value);
        Intent chooser = shadowOf(ui.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Надіслати лог", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, and logs/ is the path the provider
        // gives these files; the non-ASCII content read back shows it was written as UTF-8.
        assertEquals("content://com.caltavel.tesla_battery_diag.fileprovider/logs/trip.txt", uri.toString());
        assertEquals("Батарея: 97%", read(uri));

        assertEquals(true, ui.call("shareLog").value);
        uri = ((Intent) shadowOf(ui.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // With no arguments the file is named log.txt and left empty.
        assertEquals("log.txt", uri.getLastPathSegment());
        assertEquals("", read(uri));

        // A name that contains a directory part fails with the code share.
        assertEquals("share", ui.call("shareLog", "name", "missing/trip.txt").error);
    }

    /**
     * Reads a shared URI back through the content resolver, as a receiving app would, and decodes
     * it as UTF-8.
     */
    private String read(Uri uri) throws IOException {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
