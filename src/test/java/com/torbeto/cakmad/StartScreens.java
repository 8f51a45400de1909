/*
 * Hosts the app under Robolectric to open every launcher screen and print what it shows. start
 * creates one AudioService and registers its binder for bindService. It then finds this package's
 * launcher activities, sorted by class name, and builds each with its launcher intent. Each screen
 * waits for its list to settle, prints its toolbar title, rows and control bar, and is destroyed.
 * run is the host loop: it delivers started-service intents to one instance per service class,
 * with a rising start id, and idles the main looper.
 */
package com.torbeto.cakmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import stubs.StubServer;

/**
 * The app's start: Robolectric is its host. Starts the stub server, then opens each launcher screen
 * through its launcher intent, takes it to resumed, lets its lists load and prints what it shows
 * (toolbar title, list rows, control bar). Like a device, it runs the services the screens start
 * and binds AudioService for them. Run: mvn -q test -Dtest=StartScreens -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreens {

	/**
	 * Upper bound on the wait for one screen's list.
	 */
	private static final long MAX_WAIT_MS = 15000;
	/**
	 * How long the row count must stay unchanged before the list counts as loaded.
	 */
	private static final long STABLE_MS = 2000;

	/**
	 * Keyed by class name and kept across screens, so the bound AudioService and later starts
	 * reach the same instance.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Rises with each delivered start and is never reset.
	 */
	private int startId;
	private Application app;

	@Test
	public void start() throws Exception {
		StubServer.start(StubServer.PORT);
		app = RuntimeEnvironment.getApplication();
		// Creating AudioService through service() first means the binder handed to bindService and
		// later onStartCommand calls share one instance.
		IBinder binder = service(new ComponentName(app, AudioService.class)).onBind(new Intent(app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);

		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> screens = new ArrayList<>(app.getPackageManager().queryIntentActivities(main, 0));
		// Sorting by class name keeps the printed order the same from run to run.
		screens.sort((a, b) -> a.activityInfo.name.compareTo(b.activityInfo.name));
		for (ResolveInfo screen : screens) {
			// The launcher intent is aimed at this one activity, with NEW_TASK as a launcher sends
			// it.
			Intent launch = new Intent(main).setClassName(screen.activityInfo.packageName, screen.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
			Activity activity = controller.get();
			waitForList(activity);
			print(activity);
			controller.pause().stop().destroy();
			// The 300 ms round after destroy delivers intents started during teardown before the
			// next screen opens.
			run(300);
		}
	}

	/** Runs the main looper and the started services until the list has stayed the same for a while (bounded). */
	private void waitForList(Activity activity) throws Exception {
		long end = System.currentTimeMillis() + MAX_WAIT_MS;
		long stableSince = System.currentTimeMillis();
		// The starting value of -1 makes the first reading always count as a change. For counts 0,
		// 0, 4, 4 and onward, the method returns about 2000 ms after 4 first appears. A list that
		// stays empty runs until MAX_WAIT_MS and returns without error.
		int lastCount = -1;
		while (System.currentTimeMillis() < end) {
			run(100);
			int count = rowCount(activity);
			if (count != lastCount) {
				lastCount = count;
				stableSince = System.currentTimeMillis();
			} else if (count > 0 && System.currentTimeMillis() - stableSince >= STABLE_MS) {
				return;
			}
		}
	}

	/** One host round: deliver the started-service intents, then idle the main looper, for about ms. */
	private void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// A do-while, so one round always runs, even for a duration of 0.
		do {
			ShadowApplication shadowApp = shadowOf(app);
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				// Intents without a component are skipped; each delivered start passes flags 0 and
				// the next start id.
				if (intent.getComponent() != null) {
					service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives other threads time to work between rounds.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** The one instance of a service, created on first use as the system would. */
	private Service service(ComponentName name) throws Exception {
		Service service = services.get(name.getClassName());
		if (service == null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
			service = Robolectric.buildService(type).create().get();
			services.put(name.getClassName(), service);
		}
		return service;
	}

	private static int rowCount(Activity activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Counts 0 when the screen has no recycler or no adapter yet.
		return recycler == null || recycler.getAdapter() == null ? 0 : recycler.getAdapter().getItemCount();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void print(Activity activity) {
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		System.out.println("Toolbar: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = recycler.getAdapter();
		int count = adapter == null ? 0 : adapter.getItemCount();
		System.out.println("Rows: " + count);
		for (int i = 0; i < count; i++) {
			// Each row is bound into a fresh view holder rather than read from laid-out children,
			// so rows off screen are printed too.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			System.out.println("  " + (i + 1) + ". " + text(holder.itemView, R.id.row_title) + " | "
				+ text(holder.itemView, R.id.row_description));
		}
		// Screens without a track title print no control line.
		if (activity.findViewById(R.id.track_title) == null) {
			System.out.println("Controls: none on this screen");
			return;
		}
		// Controls are read from the decor view. The button word is "pause", "play", both or
		// neither, depending on which views are visible.
		System.out.println("Controls: " + text(activity.getWindow().getDecorView(), R.id.track_title) + " | "
			+ text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
			+ text(activity.getWindow().getDecorView(), R.id.time_total) + " | "
			+ (shown(activity.findViewById(R.id.pause)) ? "pause" : "") + (shown(activity.findViewById(R.id.play)) ? "play" : "")
			+ " button");
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		// A missing view prints as "-".
		return view == null ? "-" : String.valueOf(view.getText());
	}

	private static boolean shown(View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
