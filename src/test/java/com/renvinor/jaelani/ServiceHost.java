package com.renvinor.jaelani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the system's part for the app's services under Robolectric, which records startService and
 * bindService but runs no service: one real instance per service class, handed the started
 * intents, and binds that connect to its binder. Its state belongs to the test's application, so
 * each test starts afresh.
 */
public final class ServiceHost {
	private static Application application;
	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Set<Intent> handled = Collections.newSetFromMap(new IdentityHashMap<>());
	private static int startId;

	private static Application app() {
		Application app = RuntimeEnvironment.getApplication();

		if (app != application) {
			application = app;
			services.clear();
			handled.clear();
		}

		return app;
	}

	/**
	 * The service of this class, created (onCreate) on first use.
	 */
	public static <T extends Service> T get(Class<T> serviceClass) {
		app();
		Service service = services.get(serviceClass);

		if (service == null) {
			service = Robolectric.buildService(serviceClass).create().get();
			services.put(serviceClass, service);
		}

		return serviceClass.cast(service);
	}

	/**
	 * Makes bindService with an explicit intent of each action for this class connect to the real
	 * service's binder, once the main looper runs.
	 */
	public static void bindable(Class<? extends Service> serviceClass, String... actions) {
		for (String action : actions) {
			Intent intent = new Intent(action, null, app(), serviceClass);
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), get(serviceClass).onBind(intent));
		}
	}

	/**
	 * Hands each intent started since the last call, once and in order, to its service of this
	 * app: onHandleIntent on this thread for an IntentService, onStartCommand otherwise. Repeats
	 * until none is new, then runs the main looper. Robolectric lists bound intents among the
	 * started ones, so they come here too. Returns the number handed.
	 */
	public static int runStarted() {
		int count = 0;

		for (boolean more = true; more; ) {
			more = false;
			shadowOf(Looper.getMainLooper()).idle();

			for (Intent intent : shadowOf(app()).getAllStartedServices()) {
				ComponentName component = intent.getComponent();

				if (!handled.add(intent) || component == null ||
						!component.getPackageName().equals(app().getPackageName())) {
					continue;
				}

				try {
					Service service = get(Class.forName(component.getClassName()).asSubclass(Service.class));

					if (service instanceof IntentService) {
						Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
						onHandleIntent.setAccessible(true);
						onHandleIntent.invoke(service, intent);
					} else {
						service.onStartCommand(intent, 0, ++startId);
					}
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}

				count++;
				more = true;
			}
		}

		return count;
	}

	/**
	 * Starts the screen as its launcher entry in the manifest does; fails when it has none.
	 */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());

		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				return Robolectric.buildActivity(screen, main.setClassName(app, info.activityInfo.name)).setup();
			}
		}

		throw new AssertionError(screen.getName() + " is not a launcher activity");
	}
}
