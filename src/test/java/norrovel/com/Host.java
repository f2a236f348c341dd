/*
 * Does the system's part for services under Robolectric. It creates one instance per service class
 * on demand and delivers each started intent to that instance's onStartCommand with a rising start
 * id. It also hands bound services' binders to bindService. until is the only loop the tests wait
 * in, so started services run only inside it, on the test thread.
 */
package norrovel.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The host's part that Robolectric leaves to a test: each started intent goes to its service, one
 * running instance a service class, and a bound service hands its binder to the screen that binds it.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so an instance made by service() also receives the later starts
     * delivered in until.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Class names registered through bindable, whose bind intents until skips.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Incremented before each delivery, so the first start gets id 1.
     */
    private int startId;

    Host() {
        // LocalBroadcastManager keeps one instance a process: each test starts with a new one, as each start of the app does
        try {
            // Nulling the static field makes getInstance build a new manager, so receivers
            // registered by an earlier test receive nothing.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // create runs onCreate once; later calls for the same class reuse the instance.
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls.getName(), service);
        }
        return cls.cast(service);
    }

    /** Binding cls hands its binder to the client. */
    Host bindable(Class<? extends Service> cls) {
        bound.add(cls.getName());
        // bindService for this component now connects straight to the binder from onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service(cls).onBind(new Intent(app, cls)));
        return this;
    }

    /** Runs the main looper and the started services until the condition holds, for at most 10 s. */
    boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idling first runs posted work and local broadcasts before any started intents are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services too: it is no start
                if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                    continue;
                }
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                service.onStartCommand(intent, 0, ++startId);
                // Idling after each start delivers what the service posted or broadcast before the
                // next start runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return true;
            }
            // Sleeps 20 ms between checks so background threads such as downloads can progress,
            // giving roughly 500 rounds within the 10000 ms limit.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
