/*
 * Runs the app's launcher activity under Robolectric from the command line. main hands its
 * arguments through a system property to the single test. The test registers the requested shadow
 * sensors, starts the activity named by the package's launch intent, sends one reading per present
 * sensor and prints each child view's text. The process exits with 0 when the test passes and 1
 * otherwise.
 */
package com.gartevel.barometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The start: runs the app on Robolectric as a phone's launcher does, on a device whose pressure and
 * temperature sensors report the readings given (hPa, then °C; one left out or given as "-" means no
 * such sensor), and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// A system property carries the arguments because JUnitCore creates the test instance
		// itself and takes no parameters for it.
		System.setProperty("readings", String.join(" ", args));
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Padding with " - -" guarantees two entries: "1000" becomes ["1000", "-", "-"], and no
		// arguments become ["-", "-"].
		String[] readings = (System.getProperty("readings", "") + " - -").trim().split("\\s+");
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		// Sensors are added before the activity is built so it finds them while starting.
		if (!readings[1].equals("-")) sensors.addSensor(temperature);
		if (!readings[0].equals("-")) sensors.addSensor(pressure);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class is taken from the launch intent's component, exactly as a launcher
		// would resolve it.
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		// Temperature is sent before pressure so that values derived from pressure already use it.
		if (!readings[1].equals("-")) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(temperature).setValues(new float[] {Float.parseFloat(readings[1])}).build());
		if (!readings[0].equals("-")) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(pressure).setValues(new float[] {Float.parseFloat(readings[0])}).build());

		// The first child of the content view is the layout root; each of its children is cast to
		// TextView, so the layout must contain only text views.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			System.out.println(((TextView) screen.getChildAt(i)).getText());
		}
	}
}
