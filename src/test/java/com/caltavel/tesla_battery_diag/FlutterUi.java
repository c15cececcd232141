package com.caltavel.tesla_battery_diag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the Flutter UI's part for the example and the tests: starts the app as the launcher does and calls its channels. */
final class FlutterUi {

    final ActivityController<? extends Activity> controller;
    final MainActivity activity;
    final BinaryMessenger messenger;

    FlutterUi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launched = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launched, launch).setup();
        activity = (MainActivity) controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Calls a method of elm327/methods with the given keys and values as its arguments, and waits for the answer. */
    Answer call(String method, Object... keysAndValues) throws InterruptedException {
        Map<String, Object> arguments = null;
        if (keysAndValues.length > 0) {
            arguments = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Answer answer = new Answer();
        messenger.invokeMethod("elm327/methods", method, arguments, answer);
        for (int i = 0; i < 200 && !answer.done; i++) idle();
        return answer;
    }

    /** Listens on elm327/stream: each event reaches events, an error event as "error CODE: MESSAGE". */
    void listen(Consumer<Object> events) {
        messenger.listen("elm327/stream", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.accept(event); }
            @Override public void error(String code, String message, Object details) { events.accept("error " + code + ": " + message); }
        });
    }

    /** Lets the main thread run what the app's threads posted to it. */
    static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    static void bond(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(devices)));
    }

    /** The adapter's end of the app's socket: Robolectric hands every device the same one. */
    static BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null);
    }

    /** The adapter answers: the bytes reach the app's reading thread, and its events are let through. */
    static void reply(String text) throws Exception {
        PipedOutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.US_ASCII));
        feeder.flush();
        for (int i = 0; i < 50; i++) idle();
    }

    static final class Answer implements MethodChannel.Result {
        Object value;
        String error;
        boolean notImplemented, done;

        @Override public void success(Object result) { value = result; done = true; }
        @Override public void error(String code, String message, Object details) { error = code; value = message; done = true; }
        @Override public void notImplemented() { notImplemented = done = true; }

        @Override public String toString() {
            return !done ? "(no answer yet)" : notImplemented ? "not implemented" : error != null ? "error " + error + ": " + value : String.valueOf(value);
        }
    }
}
