package net.velvatec.flexmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The Android host's part, for the tests and Launch: the saved peer list, MainActivity, one
 * MainService that gets every intent the app passes to startService, and the main looper.
 */
class Host {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainService service;
    private final Set<String> handed = new HashSet<>();
    private int startId;

    /** peers: the saved "address_list", or null to keep what is saved. */
    Host(String peers) throws Exception {
        // EventBus.getDefault() outlives a run, and a post left queued there stops MAIN deliveries.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        if (peers != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).edit()
                    .putString("address_list", peers).commit();
        service = Robolectric.buildService(MainService.class).create().get();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs until no query thread is left (at most 10 s), delivering the events on the main looper. */
    void pump() throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 10000;
        boolean running;
        do {
            // Queued intents arrive back to back, as Android delivers them: no thread ends in between.
            synchronized (service) {
                for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                    handed.add(intent.getStringExtra("address"));
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            Thread.sleep(10);
            running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> handed.contains(t.getName()));
            shadowOf(Looper.getMainLooper()).idle();
        } while (running && System.currentTimeMillis() < end);
    }

    ListView list() {
        return activity.findViewById(R.id.peerview);
    }

    String cell(int row, String column) {
        return (String) ((Map<?, ?>) list().getItemAtPosition(row)).get(column);
    }

    /** A port of this machine where nothing listens. */
    static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    /** Starts the stand-in of stubs/ on a free port of this machine and returns its address. */
    static String peer(Path statusFile) throws Exception {
        int port = freePort();
        Method main = Class.forName("PeerStub").getMethod("main", String[].class);
        Thread stub = new Thread(() -> {
            try {
                main.invoke(null, (Object) new String[]{"" + port, statusFile.toString()});
            } catch (ReflectiveOperationException ignored) {
            }
        });
        stub.setDaemon(true);
        stub.start();
        while (true) {
            try (Socket probe = new Socket("localhost", port)) {
                return "localhost:" + port;
            } catch (IOException notYet) {
                Thread.sleep(10);
            }
        }
    }
}
