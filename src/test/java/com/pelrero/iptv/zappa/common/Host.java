package com.pelrero.iptv.zappa.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrero.iptv.zappa.common.model.IStb;
import com.pelrero.iptv.zappa.common.model.Stb;
import com.pelrero.iptv.zappa.common.net.MulticastSocketHelper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric: the network, and the activity manager that starts the
 * screens the app asks for, while the main looper runs the app's posted work.
 */
public class Host {
	private ActivityController<? extends Activity> current;

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Puts the device on Wi-Fi and tells the app, as the system's connectivity broadcast does.
	 */
	public static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = null;
		if (on) {
			wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		}
		shadowOf(cm).setActiveNetworkInfo(wifi);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs the main looper until the condition holds; false when it still does not after millis.
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the device on Wi-Fi and waits until the app's server is up.
	 */
	public static void online() {
		wifi(true);
		waitFor(() -> IptvApplication.getInjector().getInstance(OnlineSensor.class).isOnline(), 5000);
		waitFor(() -> (Integer) ReflectionHelpers.getField(IptvApplication.getInjector().getInstance(MulticastSocketHelper.class), "srcPort") > 0, 5000);
	}

	/**
	 * Takes the device off Wi-Fi and waits until the app has ended its registration with the
	 * selected box, so that nothing of this app still runs when the next one starts.
	 */
	public static void offline() {
		IStb stb = IptvApplication.getInjector().getInstance(StbSelector.class).getSelectedStb();
		wifi(false);
		waitFor(() -> !IptvApplication.getInjector().getInstance(OnlineSensor.class).isOnline(), 5000);
		if (stb.getType() == Stb.Type.Normal) {
			waitFor(() -> !stb.isOnline(), 5000);
		}
		waitFor(() -> false, 500);
	}

	/**
	 * The port of the app's HTTP server, which its messages to the boxes come from.
	 */
	public static int serverPort() {
		return ReflectionHelpers.getField(IptvApplication.getInjector().getInstance(MulticastSocketHelper.class), "srcPort");
	}

	/**
	 * Discovers the box with this mac and selects it, as the start screen does, and waits until
	 * it is registered.
	 */
	public static IStb selectBox(String mac) {
		IStbManager stbManager = IptvApplication.getInjector().getInstance(IStbManager.class);
		stbManager.doDiscover(Discover.Enforce);
		if (!waitFor(() -> stbManager.isVisible(mac), 15000)) {
			throw new AssertionError("box " + mac + " not found");
		}
		IStb stb = stbManager.getStb(mac);
		stb.getData().setSelected(true);
		IptvApplication.getInjector().getInstance(StbSelector.class).stbSelectedChanged(stb);
		if (!waitFor(stb::isOnline, 10000)) {
			throw new AssertionError("box " + mac + " not registered");
		}
		return stb;
	}

	public Activity start(Class<? extends Activity> activity) {
		return show(new Intent(app(), activity));
	}

	public Activity start(Class<? extends Activity> activity, String key, String value) {
		return show(new Intent(app(), activity).putExtra(key, value));
	}

	private Activity show(Intent intent) {
		ActivityController<? extends Activity> previous = current;
		if (previous != null) {
			previous.pause();
		}
		try {
			current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (previous != null) {
			previous.stop();
			if (previous.get().isFinishing()) {
				previous.destroy();
			}
		}
		return current.get();
	}

	/**
	 * Opens the activity's options menu, as the menu key does, and chooses the item.
	 */
	public static void menu(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	public Activity current() {
		return current == null ? null : current.get();
	}

	/**
	 * Lets the app run for the given time: its posted work runs, and the screens it starts are
	 * shown.
	 */
	public Activity run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				show(next);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		return current();
	}

	/**
	 * The screen that is showing: its activity, then each text on it, buttons with their state.
	 */
	public String screen() {
		StringBuilder sb = new StringBuilder(current().getClass().getSimpleName()).append('\n');
		texts(current().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ListView) {
			sb.append("(list of ").append(((ListView) view).getAdapter().getCount()).append(" rows)\n");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(view instanceof Button ? "[" + ((TextView) view).getText() + (view.isEnabled() ? "]" : "] (disabled)")
					: ((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
