package com.obvavik.shelat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The app as a device runs it, for the screen tests: the launcher, the services started and bound
 * as the system starts and binds them, and the server on 127.0.0.1:18130 that the screens' url,
 * live and feed tracks name (Audio76130's arrays). Every track plays for two seconds.
 */
class AppRunner {

    static final String SERVER = "http://127.0.0.1:18130";
    static final String FEED = "<rss><channel><title>Tones</title>"
        + "<item><title>Feed tone</title><enclosure url=\"" + SERVER + "/tone3.wav\" type=\"audio/wav\"/></item>"
        + "<item><title>Second feed tone</title><enclosure url=\"" + SERVER + "/tone4.wav\" type=\"audio/wav\"/></item>"
        + "</channel></rss>";
    /* The live stream's status page (see StreamInfoTask2) */
    static final String STATUS = "<html><body>12,1,30,100,9,128,Song</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final HttpServer server;
    final AudioCacheService cache;
    final AudioService audio;
    /* What /feed.xml serves */
    volatile String feed = FEED;
    /* What /7.html serves: "" answers 404 Not Found, null drops the connection unanswered */
    volatile String status = STATUS;
    private int startId;

    AppRunner() throws IOException, InterruptedException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        byte[] tone = read(app.getAssets().open("tone1.wav"));
        server = listen();
        serve("/tone3.wav", "audio/wav", () -> tone);
        serve("/feed.xml", "application/rss+xml", () -> feed.getBytes(StandardCharsets.UTF_8));
        serve("/7.html", "text/html", () -> status.getBytes(StandardCharsets.UTF_8));
        server.start();
        NetworkState.context = app;
        cache = bind(AudioCacheService.class);
        audio = bind(AudioService.class);
    }

    /* The server on the tracks' port, once no other test run on this machine holds it */
    private static HttpServer listen() throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(100)) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18130), 0);
            }
            catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    private void serve(String path, String type, Supplier<byte[]> content) {
        server.createContext(path, exchange -> {
            byte[] body = content.get();
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /* Creates the service and answers every bindService for it with its binder */
    private <S extends Service> S bind(Class<S> type) {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        IBinder binder = controller.get().onBind(new Intent(app, type));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
        return controller.get();
    }

    void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Runs the started services (an IntentService handles its intent, any other gets
     * onStartCommand) and the main thread, at least once and until done.
     */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    if (IntentService.class.isAssignableFrom(type)) {
                        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                    }
                    else if (intent.getAction() != null || !running.containsKey(type.getName())) {
                        // Robolectric records a bindService as a start too: the binds here carry no action
                        running.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create())
                            .withIntent(intent).startCommand(0, ++startId);
                    }
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        } while (!done.getAsBoolean());
    }

    /* Starts the app from its launcher: its list of screens */
    ListView launcher() throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class), launch).setup().get();
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    /* Taps the launcher's entry at position and opens the screen it starts */
    ActivityController<? extends Activity> open(ListView launcher, int position) throws ClassNotFoundException {
        launcher.performItemClick(null, position, position);
        Intent screen = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
            .asSubclass(Activity.class), screen).setup();
    }

    /* The row of the screen's list at position, laid out */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
