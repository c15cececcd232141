/*
 * Bridges a Flutter UI to a Bluetooth serial (SPP) adapter that speaks the ELM327 command set.
 * Dart calls the "elm327/methods" channel to list paired devices, check or request permission,
 * connect, send, disconnect and share a log. Bytes read from the adapter are pushed to the
 * "elm327/stream" sink as ASCII strings. Connection state (socket, outStream, readThread, running)
 * is shared by the UI thread, a connect worker and the reader thread, and disconnect() clears it.
 * A connect must succeed before send works, and the last working address is kept in the "elm"
 * preferences so that auto-connect tries it first.
 */
package com.caltavel.tesla_battery_diag;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {

    /**
     * These are the names the method channel and the event channel are registered under in
     * configureFlutterEngine; a Dart channel reaches this code only if its name matches exactly.
     */
    private final String methodsName = "elm327/methods";
    private final String streamName  = "elm327/stream";

    /**
     * Set by onListen and cleared by onCancel, and used only on the UI thread; the reader posts
     * through runOnUiThread and checks for null, because Dart may stop listening at any time.
     */
    public EventChannel.EventSink eventSink;
    /**
     * Holds the Result of a requestPermission call until onRequestPermissionsResult answers it; it
     * is null when no request is waiting.
     */
    private MethodChannel.Result pendingPermission;     // очікуємо результат від користувача

    private BluetoothSocket socket;
    private OutputStream outStream;
    private Thread readThread;
    /**
     * Volatile because the reader thread loops on it while disconnect() clears it from another
     * thread; the reader checks it again after its loop to tell a deliberate close from a lost
     * link.
     */
    private volatile boolean running;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so every caller checks the
     * result.
     */
    @SuppressWarnings("deprecation")
    private BluetoothAdapter adapter() { return BluetoothAdapter.getDefaultAdapter(); }

    // SPP
    private final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Reads up to 1024 bytes at a time and forwards each chunk at once, so one adapter reply can
     * arrive split over several events, or several replies can arrive in one.
     */
    @SuppressLint("MissingPermission")
    private void startReader(InputStream in) {
        running = true;
        readThread = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                while (running) {
                    // read blocks until data arrives, the stream ends or it throws; closing the
                    // socket is what unblocks it, since a cleared running flag is seen only after
                    // read returns.
                    int n = in.read(buf);
                    if (n > 0) {
                        // Bytes above 127 are not valid US-ASCII and decode to replacement
                        // characters.
                        String s = new String(buf, 0, n, Charsets.US_ASCII);
                        runOnUiThread(() -> {
                            if (eventSink != null) eventSink.success(s);
                        });
                    } else if (n < 0) {
                        break; // EOF
                    }
                }
            } catch (Exception ignored) {}
            // A read that ends while this thread is still the running reader means the link was
            // lost, not closed by disconnect(): the fields are cleared and Dart gets an error event.
            Thread reader = Thread.currentThread();
            runOnUiThread(() -> {
                // After a reconnect a new reader replaces this one, so a stale thread whose old
                // socket was closed must not tear down the new connection or report an error.
                if (!running || readThread != reader) return;
                disconnect();
                if (eventSink != null) eventSink.error("disconnected", "З'єднання з адаптером втрачено", null);
            });
        });
        readThread.start();
    }

    /**
     * Clears running before closing, so the reader, whose blocked read fails once the socket
     * closes, sees a deliberate close and sends no error event; the reader thread is not joined.
     */
    @SuppressLint("MissingPermission")
    private void disconnect() {
        running = false;
        // A failing close is ignored, and the fields are cleared in any case so that a later send
        // fails fast.
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null; outStream = null;
    }

    @SuppressLint("MissingPermission")
    private void send(String cmd) throws Exception {
        // The ELM327 treats a carriage return as the end of a command. Without a connection,
        // as after the link was lost, nothing is written and the call fails.
        if (outStream == null) throw new Exception("Немає з'єднання з адаптером");
        // For ASCII commands UTF-8 gives one byte per character, so "010C" goes out as five bytes,
        // the last being 0x0D.
        outStream.write((cmd + "\r").getBytes(Charsets.UTF_8));
        if (outStream != null) outStream.flush();
    }

    @Override
    public void onDestroy() {
        // Closing the socket here ends the reader thread instead of letting it outlive the
        // activity.
        disconnect();
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        // потік вхідних даних
        new EventChannel(messenger, streamName).setStreamHandler(
            new EventChannel.StreamHandler() {
                @Override public void onListen(Object args, EventChannel.EventSink events) {
                    // Only one sink is kept, so a new listen replaces the previous one.
                    eventSink = events;
                }
                @Override public void onCancel(Object args) {
                    eventSink = null;
                }
            }
        );

        // канал методів
        new MethodChannel(messenger, methodsName).setMethodCallHandler(
                (call, result) -> {
                    if (call.method == null) {
                        result.notImplemented();
                        return;
                    }
                    switch (call.method) {

                        case "listDevices": {
                            // An empty list also comes back when permission or the adapter is
                            // missing, so Dart cannot tell "none paired" from "not allowed".
                            result.success(listBonded());
                            return;
                        }

                        case "hasPermission": {
                            result.success(hasBtPermission());
                            return;
                        }

                        case "requestPermission": {
                            // The Result is answered at once if permission is already held,
                            // otherwise later from onRequestPermissionsResult.
                            requestBtPermission(result);
                            return;
                        }

                        case "connect": {
                            // The address is optional; null selects the automatic search below.
                            String address = call.argument("address");

                            if (!hasBtPermission()) {
                                result.error("perm", "Немає дозволу Bluetooth", null);
                                return;
                            }
                            BluetoothAdapter a = adapter();
                            if (a == null) {
                                result.error("noadapter", "Bluetooth недоступний", null);
                                return;
                            }

                            // Opening a socket can block for seconds, so the work runs off the UI
                            // thread; the Result is always answered on the UI thread, with either
                            // a device map or a "connect" error.
                            new Thread(() -> {
                                try {
                                    List<BluetoothDevice> tried = new ArrayList<>();

                                    // Automatic order is the last working address first, then each
                                    // other paired device whose name passes looksLikeAdapter, with
                                    // no duplicates. With paired "OBDII" (last used), "Phone" and
                                    // "Vgate iCar", tried becomes [OBDII, Vgate iCar]. The last
                                    // device is added even if its name does not match.
                                    if (address == null) {
                                        Set<BluetoothDevice> bonded = a.getBondedDevices();
                                        List<BluetoothDevice> devices = new ArrayList<>(bonded);
                                        SharedPreferences sp = getSharedPreferences("elm", MODE_PRIVATE);
                                        String lastAddr = sp.getString("last_addr", null);

                                        // 1) спочатку останній робочий
                                        BluetoothDevice last = null;
                                        // On a first run lastAddr is null, equals(null) is false,
                                        // and no device is chosen here.
                                        for (BluetoothDevice d : devices) if (d.getAddress().equals(lastAddr)) { last = d; break; }
                                        if (last != null) tried.add(last);

                                        // 2) далі решта, що виглядає як адаптер
                                        for (BluetoothDevice d : devices) {
                                            String n = ((d.getName()==null)? "" : d.getName());
                                            if (looksLikeAdapter(n) && tried.stream().noneMatch(x->x.getAddress().equals(d.getAddress())))
                                                tried.add(d);
                                        }
                                    } else {
                                        // getRemoteDevice throws IllegalArgumentException for a
                                        // malformed address; the catch below reports it as a
                                        // connect error.
                                        tried.add(a.getRemoteDevice(address));
                                    }

                                    if (tried.isEmpty()) throw new Exception("Адаптер не знайдено серед спарених пристроїв");
                                    // An active device discovery slows RFCOMM connections, so it
                                    // is stopped before any attempt.
                                    a.cancelDiscovery();

                                    BluetoothDevice finalDev = null;
                                    Exception lastErr = null;

                                    // The first device that connects wins. Every failure is
                                    // stored, so if all fail, the error from the last device tried
                                    // is reported.
                                    for (BluetoothDevice dev : tried) {
                                        try {
                                            BluetoothSocket s = dev.createRfcommSocketToServiceRecord(sppUuid);
                                            s.connect();
                                            // The fields are set only after connect() succeeds, so
                                            // a failed attempt leaves them as they were. A connection
                                            // that was open is closed first, with its reader.
                                            disconnect();
                                            socket = s;
                                            outStream = s.getOutputStream();
                                            startReader(s.getInputStream());
                                            finalDev = dev;
                                            break; // успіх
                                        } catch (Exception e) {
                                            lastErr = e; // пробуємо наступний пристрій
                                        }
                                    }

                                    if (finalDev == null) {
                                        // Here every device in the non-empty list has failed, so
                                        // the error thrown is the one from the last attempt.
                                        throw (lastErr != null) ? lastErr : new Exception("не вдалось підключитись");
                                    }

                                    // запам'ятати останній успішний адрес
                                    getSharedPreferences("elm", MODE_PRIVATE)
                                            .edit().putString("last_addr", finalDev.getAddress()).apply();

                                    // finalDev is reassigned above, so the lambda needs this
                                    // effectively final copy.
                                    BluetoothDevice connected = finalDev;
                                    runOnUiThread(() -> {
                                        String nm = connected.getName();
                                        result.success(MapsKt.mapOf(
                                            new Pair<>("name", nm!=null? nm : connected.getAddress()),
                                                new Pair<>("address", connected.getAddress())

                                        ));
                                    });

                                } catch (Exception e) {
                                    runOnUiThread(() -> result.error("connect", e.getMessage(), null));
                                }
                            }).start();
                            return;
                        }


                        case "disconnect": {
                            // Succeeds even if nothing was connected.
                            disconnect();
                            result.success(true);
                            return;
                        }

                        case "send": {
                            String cmd = call.argument("cmd");
                            // A null command sends only the carriage return. A missing connection
                            // or a write failure comes back as a "send" error.
                            try { send(cmd != null ? cmd : ""); } catch (Exception e) { result.error("send", e.getMessage(), null); return; }
                            result.success(true);
                            return;
                        }

                        case "shareLog": {
                            String name = call.argument("name");
                            if (name == null) name = "log.txt";

                            String content = call.argument("content");
                            if (content == null) content = "";

                            shareLog(name, content, result);

                            return;
                        }


                        default:
                            result.notImplemented();
                    }
                }
        );
    }

    /**
     * Writes the text into cache/logs under the given name, replacing any file of that name, and
     * offers it to other apps through a chooser. The URI comes from the FileProvider authority
     * package name + ".fileprovider", and getUriForFile throws if that provider or its path is not
     * configured. Any failure becomes a "share" error.
     */
    private void shareLog(String name, String content, MethodChannel.Result result) {
                            try {
                                // 1) записуємо у кеш-каталог
                                java.io.File dir = new java.io.File(getCacheDir(), "logs");
                                // The result of mkdirs is ignored; if the folder is missing, the
                                // FileOutputStream throws and the share fails.
                                dir.mkdirs();
                                java.io.File f = new java.io.File(dir, name);
                                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                                    fos.write(content.getBytes(Charsets.UTF_8));
                                }

                                // 2) URI через FileProvider
                                android.net.Uri uri = androidx.core.content.FileProvider
                                        .getUriForFile(this, getPackageName() + ".fileprovider", f);

                                // 3) Intent для шарингу
                                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                                send.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
                                // Without this grant the receiving app could not open the content
                                // URI.
                                send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                startActivity(android.content.Intent.createChooser(send, "Надіслати лог"));
                                // Success means the chooser was shown, not that the log was sent
                                // anywhere.
                                result.success(true);
                            } catch (Exception e) {
                                result.error("share", e.getMessage(), null);
                            }
    }


    /**
     * Each entry holds a name ("?" if the device has none) and an address; a SecurityException
     * returns an empty list.
     */
    @SuppressLint("MissingPermission")
    private List<Map<String, String>> listBonded() {
        List<Map<String, String>> out = new ArrayList<>();
        if (!hasBtPermission()) return out;
        BluetoothAdapter a = adapter();
        if (a == null) return out;

        try {
            Set<BluetoothDevice> bonded = a.getBondedDevices();
            for (BluetoothDevice d : bonded) {
                String name = d.getName();
                out.add(MapsKt.mapOf(
                    new Pair<>("name", name!=null? name : "?"),
                        new Pair<>("address", d.getAddress())
                ));
            }
        } catch (SecurityException ignored) {
            return new ArrayList<>();
        }
        return out;
    }

    /**
     * A name counts as an adapter if, in upper case, it contains any key: "Vgate iCar Pro" becomes
     * "VGATE ICAR PRO" and matches "VGATE". The test is broad, since any name containing "LINK" or
     * "SCAN" also counts.
     */
    private boolean looksLikeAdapter(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        List<String> keys = CollectionsKt.listOf(
            "OBD","ELM","VLINK","VGATE","STN","OBDII","ICAR",
                "VIECAR","LINK","SCAN","VEEPEAK","KONNWEI"
        );
        // Case is already handled by the Locale.ROOT upper-casing, which keeps locale rules such
        // as the Turkish dotted i from changing the letters, so a case-sensitive search is enough
        // here.
        for (String k : keys) if (StringsKt.indexOf(n, k, 0, false) >= 0) return true;
        return false;
    }


    /**
     * Below API level S, BLUETOOTH_CONNECT does not exist as a runtime permission, so access is
     * treated as granted.
     */
    private boolean hasBtPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestBtPermission(MethodChannel.Result result) {
        if (hasBtPermission()) { result.success(true); return; }
        pendingPermission = result;
        // Both permissions are asked for together, and the request code 42 is the one
        // onRequestPermissionsResult matches.
        String[] req = new String[]{ Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN };
        ActivityCompat.requestPermissions(this, req, 42);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 42) {
            // Only the first entry, BLUETOOTH_CONNECT, decides the answer. An empty array, as when
            // the request is interrupted, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (pendingPermission != null) pendingPermission.success(granted);
            // Clearing it keeps a later callback from answering the same Result twice, since a
            // Flutter Result may be replied to only once.
            pendingPermission = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
