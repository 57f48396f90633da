/*
 * Drives MainActivity under Robolectric with shadow pressure and ambient-temperature sensors. It
 * feeds the activity readings and checks the texts it shows, the dialogs its menu opens and what
 * it writes to its private preferences. Each test builds activities through start, which registers
 * the chosen sensors before setup, and then pushes values with send. Calibration tests open the
 * settings dialog with calibrate and confirm it with click. Sensors added earlier in a test stay
 * on the shared shadow manager, so a second activity started without arguments still receives the
 * sent events.
 */
package com.gartevel.barometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ShadowSensorManager sensors;
	/**
	 * One instance of each sensor per test object; send addresses events by these exact instances,
	 * so the same objects must be the ones added to the manager.
	 */
	private final Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
	private final Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);

	@Before
	public void setUp() {
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	/**
	 * Sensors must be on the shadow manager before setup so the activity finds them while it
	 * starts; with no arguments it takes the no-sensor path.
	 */
	private MainActivity start(Sensor... present) {
		for (Sensor sensor : present) {
			sensors.addSensor(sensor);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Sends a one-element value array, with pressure in hPa and temperature in °C, as the expected
	 * texts show: 1000 becomes "100000 帕斯卡".
	 */
	private void send(Sensor sensor, float value) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).build());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static AlertDialog calibrate(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Idling the main looper runs any work the button handler posted, so the preferences and
	 * screen are updated before the caller asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences preferences(MainActivity activity) {
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	@Test
	public void startWithoutSensorsSaysSoAndSavesManualTemperature() {
		MainActivity activity = start();
		assertEquals("没有气压传感器", text(activity, R.id.textview_pressure));
		assertEquals("没有温度传感器", text(activity, R.id.textview_temperature));
		assertEquals("无法计算", text(activity, R.id.textview_height));
		assertEquals("无法计算", text(activity, R.id.textview_xdheight));
		// The default passed here is true, so reading false proves the activity actually stored
		// false when it found no temperature sensor.
		assertFalse(preferences(activity).getBoolean("shiyongneizhi", true));
	}

	@Test
	public void readingsShowPressureTemperatureAltitudeAndRelativeHeight() {
		MainActivity activity = start(pressure, temperature);
		// Temperature is sent before pressure so that the first altitude is computed with 20 °C.
		send(temperature, 20);
		send(pressure, 1000);
		assertEquals("100000 帕斯卡", text(activity, R.id.textview_pressure));
		assertEquals("20.0 摄氏度", text(activity, R.id.textview_temperature));
		assertEquals("112.9 米", text(activity, R.id.textview_height));
		// The first pressure reading serves as the relative zero, so relative height starts at
		// 0.0.
		assertEquals("0.0 米", text(activity, R.id.textview_xdheight));
		send(pressure, 990);
		assertEquals("199.1 米", text(activity, R.id.textview_height));
		// Relative height is the rise above the first reading: 199.1 − 112.9 = 86.2 m.
		assertEquals("86.2 米", text(activity, R.id.textview_xdheight));
	}

	@Test
	public void aboutOpensTheDescription() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		ShadowAlertDialog about = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals("关于", about.getTitle().toString());
		assertTrue(about.getMessage().toString().startsWith("本软件可以用于从手机的气压传感器"));
	}

	@Test
	public void calibrationIsSavedUsedAndReadBack() {
		MainActivity activity = start(pressure, temperature);
		send(temperature, 20);
		AlertDialog dialog = calibrate(activity);
		EditText seaLevel = dialog.findViewById(R.id.sealevel_edit);
		// The field is prefilled with the standard 101325 Pa when nothing has been saved.
		assertEquals("101325", seaLevel.getText().toString());
		seaLevel.setText("100000");
		// Pressing the toggle reveals the manual temperature field, which is then filled in.
		dialog.findViewById(R.id.toggleinner).performClick();
		EditText manual = dialog.findViewById(R.id.temperature_edit);
		assertEquals(View.VISIBLE, manual.getVisibility());
		manual.setText("10");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		send(pressure, 990);
		// With sea level at 100000 Pa and 10 °C, the reading of 990 hPa gives 83.3 m instead of
		// 199.1 m, and the sensor's 20 °C is ignored.
		assertEquals("83.3 米", text(activity, R.id.textview_height));
		assertEquals("10.0 摄氏度(校准)", text(activity, R.id.textview_temperature));

		// A fresh activity started with no extra sensors must read the calibration back from
		// preferences.
		MainActivity again = start();
		send(pressure, 990);
		assertEquals("83.3 米", text(again, R.id.textview_height));
		assertEquals("10.0 摄氏度(校准)", text(again, R.id.textview_temperature));
	}

	@Test
	public void resetMakesTheCurrentPressureTheSavedZero() {
		MainActivity activity = start(pressure, temperature);
		send(temperature, 20);
		send(pressure, 1000);
		send(pressure, 990);
		// Reset is taken at 990 hPa, so the next 990 reading yields 0.0.
		shadowOf(activity).clickMenuItem(R.id.menu_reset);
		send(pressure, 990);
		assertEquals("0.0 米", text(activity, R.id.textview_xdheight));

		MainActivity again = start();
		send(temperature, 20);
		send(pressure, 1000);
		// The new activity shows −86.2 m at 1000 hPa, the inverse of the earlier rise, which
		// proves the 990 hPa zero was persisted.
		assertEquals("-86.2 米", text(again, R.id.textview_xdheight));
	}

	@Test
	public void pauseReleasesTheSensorsAndResumeRegistersThemAgain() {
		sensors.addSensor(pressure);
		sensors.addSensor(temperature);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Without a sensor argument, hasListener reports any registration for this activity.
		assertTrue(sensors.hasListener(controller.get()));
		controller.pause();
		assertFalse(sensors.hasListener(controller.get()));
		controller.resume();
		assertTrue(sensors.hasListener(controller.get(), pressure));
		assertTrue(sensors.hasListener(controller.get(), temperature));
	}

	@Test
	public void withOneSensorMissingOnlyDestroyReleasesTheListener() {
		sensors.addSensor(pressure);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause();
		// With only the pressure sensor present, pausing leaves the listener registered; it is
		// removed only by destroy.
		assertTrue(sensors.hasListener(controller.get()));
		controller.stop().destroy();
		assertFalse(sensors.hasListener(controller.get()));
	}

	@Test
	public void emptySeaLevelFieldSavesNothing() {
		MainActivity activity = start(pressure, temperature);
		AlertDialog dialog = calibrate(activity);
		((EditText) dialog.findViewById(R.id.sealevel_edit)).setText("");
		dialog.findViewById(R.id.toggleinner).performClick();
		((EditText) dialog.findViewById(R.id.temperature_edit)).setText("10");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// An empty sea-level field saves neither key, even though a manual temperature was
		// entered, and the height stays at the default 112.9 m.
		assertFalse(preferences(activity).contains("sealevelpress"));
		assertFalse(preferences(activity).contains("shiyongneizhi"));
		send(temperature, 20);
		send(pressure, 1000);
		assertEquals("112.9 米", text(activity, R.id.textview_height));
	}

	@Test
	public void toggleOffWithoutTemperatureKeepsTheModeAndCancelSavesNothing() {
		MainActivity activity = start(pressure, temperature);
		AlertDialog dialog = calibrate(activity);
		((EditText) dialog.findViewById(R.id.sealevel_edit)).setText("100000");
		dialog.findViewById(R.id.toggleinner).performClick();
		// The toggle is pressed but the temperature field is left empty.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(100000, preferences(activity).getLong("sealevelpress", 0));
		// The sea level is saved, the mode key is not set to false, and the sensor's 15 °C is
		// shown without the calibrated suffix.
		assertTrue(preferences(activity).getBoolean("shiyongneizhi", true));
		send(temperature, 15);
		assertEquals("15.0 摄氏度", text(activity, R.id.textview_temperature));

		dialog = calibrate(activity);
		assertEquals("100000", ((EditText) dialog.findViewById(R.id.sealevel_edit)).getText().toString());
		((EditText) dialog.findViewById(R.id.sealevel_edit)).setText("90000");
		// Cancel leaves the stored 100000 unchanged despite the edited field.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(100000, preferences(activity).getLong("sealevelpress", 0));
	}

	@Test
	public void withoutTemperatureSensorTheManualTemperatureIsUsedAndCannotBeTurnedOff() {
		MainActivity activity = start(pressure);
		ToggleButton toggle = calibrate(activity).findViewById(R.id.toggleinner);
		assertFalse(toggle.isEnabled());
		// The toggle is disabled and unchecked, and the calibrated 20.0 shows that a default
		// manual temperature is in use.
		assertFalse(toggle.isChecked());
		send(pressure, 1000);
		assertEquals("20.0 摄氏度(校准)", text(activity, R.id.textview_temperature));
	}
}
