/*
 * Shows air pressure, temperature and two heights computed from the device's pressure and ambient
 * temperature sensors. onCreate loads saved settings from the activity's preferences, checks which
 * sensors exist, writes fallback text for missing ones and registers this activity as the
 * listener. onSensorChanged then recomputes and redraws every value on each pressure event. The
 * options menu opens an about box, a settings dialog that stores the reference sea-level pressure
 * and the temperature source, or resets the baseline for relative height. The fields carry state
 * between these callbacks, and the preference keys are read and written in several places, so they
 * must stay in step.
 */
package com.gartevel.barometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

public class MainActivity extends Activity implements SensorEventListener {

	/**
	 * Last raw pressure reading in the sensor's unit, hectopascals; 0 until the first pressure
	 * event.
	 */
	private float mpressure = 0;
	/**
	 * Reference sea-level pressure in pascals, compared against the reading times 100.
	 */
	private long mpressure_jiaozhun = 0;
	/**
	 * Baseline for relative height, in the same raw unit as mpressure; 0 means no baseline is set
	 * yet.
	 */
	private float mpressure_xiangdui = 0;
	private float mtemperature = 0;
	/**
	 * Temperature in Celsius typed in the settings dialog, used instead of the sensor value when
	 * mIsInnerTemperature is false.
	 */
	private float mtemperature_jiaozhun = 0;
	/**
	 * True selects the sensor temperature mtemperature, false selects mtemperature_jiaozhun, for
	 * both display and height.
	 */
	private boolean mIsInnerTemperature;

	private SensorManager mSensorManager;
	private boolean mIsNoPressureSensor = false;
	private boolean mIsNoTemperatureSensor = false;
	private TextView mtv_pressure;
	private TextView mtv_height;
	private TextView mtv_xdheight;
	private TextView mtv_temperature;
	private EditText met_jiaozhun;
	private EditText met_jiaozhunwendu;
	private ToggleButton toggleTemp;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
		// The default 101325 applies until the settings dialog stores a value.
		mpressure_jiaozhun = sharedPref.getLong("sealevelpress", 101325);
		mpressure_xiangdui = sharedPref.getFloat("xiangduipress", 0);
		mIsInnerTemperature = sharedPref.getBoolean("shiyongneizhi", true);
		mtemperature_jiaozhun = sharedPref.getFloat("jiaozhunwedu", 20);
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mIsNoPressureSensor = false;
		mIsNoTemperatureSensor = false;
		setContentView(R.layout.activity_main);
		// With a stored manual temperature, the text is shown at once rather than waiting for the
		// first pressure event to refresh it.
		if(!mIsInnerTemperature) {
			mtv_temperature = (TextView) findViewById(R.id.textview_temperature);
			mtv_temperature.setText(String.format("%.1f摄氏度%s", mtemperature_jiaozhun, "(校准)"));
		}
		
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null){
			mIsNoPressureSensor = true;
		}
		if(mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) == null) {
			mIsNoTemperatureSensor = true;
		}
		if(mIsNoPressureSensor) {
			mtv_pressure = (TextView) findViewById(R.id.textview_pressure);
			mtv_pressure.setText("没有气压传感器");
		}else {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mIsNoTemperatureSensor) {
			mtv_temperature = (TextView) findViewById(R.id.textview_temperature);
			mtv_temperature.setText("没有温度传感器");
		}else{
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL);
		}

		
		// Without pressure readings, onSensorChanged never computes heights, so both fields get
		// fixed text here.
		if (mIsNoPressureSensor) {
			mtv_height = (TextView) findViewById(R.id.textview_height);
			mtv_height.setText("无法计算");
			mtv_xdheight = (TextView) findViewById(R.id.textview_xdheight);
			mtv_xdheight.setText("无法计算");
		}
		// Forcing manual temperature and saving it means the settings dialog, which re-reads the
		// preference, opens with the toggle off.
		if(mIsNoTemperatureSensor) {
			mIsInnerTemperature = false;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("shiyongneizhi", mIsInnerTemperature);
			editor.putFloat("jiaozhunwedu", mtemperature_jiaozhun);
			editor.commit();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Removes this listener from every sensor it was registered for.
		mSensorManager.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Every displayed value, heights included, is recomputed only on pressure events;
		// temperature events just refresh the temperature text.
		if(event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			mpressure = event.values[0];
			// The first reading becomes the relative baseline when none is stored, so relative
			// height starts at 0 m.
			if(mpressure_xiangdui == 0) {
				mpressure_xiangdui = mpressure;
			}
			mtv_pressure = (TextView) findViewById(R.id.textview_pressure);
			// Sensor pressure is in hPa; multiplying by 100 gives pascals, printed with no
			// decimals.
			mtv_pressure.setText(String.format("%.0f 帕斯卡", mpressure*100));
			mtv_temperature = (TextView) findViewById(R.id.textview_temperature);
			mtv_temperature.setText(String.format("%.1f 摄氏度%s", mIsInnerTemperature?mtemperature:mtemperature_jiaozhun, mIsInnerTemperature?"":"(校准)"));
			float temp = mIsInnerTemperature?mtemperature : mtemperature_jiaozhun;
			// Computes 18400*(1+t/273)*log10(P0/P). Example: P0 101325 Pa, reading 1000 hPa, t 20:
			// log10(1.01325)≈0.005717, 18400*1.07326≈19748, height ≈112.9 m.
			float gao_du = (float) (18400 * (1 + (temp/273.0f)) * Math.log10((double)mpressure_jiaozhun / (mpressure*100)));
			mtv_height = (TextView) findViewById(R.id.textview_height);
			mtv_height.setText(String.format("%.1f 米", gao_du));
			// Both pressures are raw hPa, so no scaling is needed. Example: baseline 1000, reading
			// 990, t 20: log10(1.0101)≈0.004365, times 19748 ≈86.2 m.
			float xdgao_du = (float)(18400 * (1 + (temp/273.0f)) * Math.log10((double)mpressure_xiangdui	/ mpressure));
			mtv_xdheight = (TextView) findViewById(R.id.textview_xdheight);
			mtv_xdheight.setText(String.format("%.1f 米", xdgao_du));
		}
		else if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
			// Heights using this value are only redrawn at the next pressure event.
			mtemperature = event.values[0];
			mtv_temperature = (TextView) findViewById(R.id.textview_temperature);
			mtv_temperature.setText(String.format("%.1f 摄氏度%s", mIsInnerTemperature?mtemperature:mtemperature_jiaozhun, mIsInnerTemperature?"":"(校准)"));			
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			Dialog alertDialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("关于")
					.setMessage("本软件可以用于从手机的气压传感器、温度传感器获得的数值计算出当前的海拔高度。还可以通过大气的压力差计算出相对高度。\n\n版本:1.0\n\n联系作者:author@mail.example")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			alertDialog.show();
		} else if (item.getItemId() == R.id.menu_settings) {
			// The dialog view is inflated anew on each selection, so listeners below bind to this
			// instance only.
			final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			toggleTemp = (ToggleButton) textEntryView.findViewById(R.id.toggleinner);
			if(toggleTemp != null) {
				// The preference is re-read so the toggle reflects the saved choice, not an
				// unsaved in-memory one.
				mIsInnerTemperature = getPreferences(MODE_PRIVATE).getBoolean("shiyongneizhi", true);
				if(mIsInnerTemperature) {
					TextView tempTextView = (TextView) textEntryView.findViewById(R.id.jiaozhunqiwen_view);
					tempTextView.setVisibility(View.GONE);
					EditText tempEditText = (EditText) textEntryView.findViewById(R.id.temperature_edit);
					tempEditText.setVisibility(View.GONE);
				}
				else{
					TextView tempTextView = (TextView) textEntryView.findViewById(R.id.jiaozhunqiwen_view);
					tempTextView.setVisibility(View.VISIBLE);
					EditText tempEditText = (EditText) textEntryView.findViewById(R.id.temperature_edit);
					tempEditText.setVisibility(View.VISIBLE);
				}
				// Checked means sensor temperature; the click listener hides the manual
				// temperature widgets while checked and shows them while unchecked.
				toggleTemp.setChecked(mIsInnerTemperature);
				toggleTemp.setOnClickListener(new View.OnClickListener()  {
					public void onClick(View v) {
							if(toggleTemp.isChecked()) {
								TextView tempTextView2 = (TextView) textEntryView.findViewById(R.id.jiaozhunqiwen_view);
								tempTextView2.setVisibility(View.GONE);
								EditText tempEditText2 = (EditText) textEntryView.findViewById(R.id.temperature_edit);
								tempEditText2.setVisibility(View.GONE);
							}
							else {
								TextView tempTextView2 = (TextView) textEntryView.findViewById(R.id.jiaozhunqiwen_view);
								tempTextView2.setVisibility(View.VISIBLE);
								EditText tempEditText2 = (EditText) textEntryView.findViewById(R.id.temperature_edit);
								tempEditText2.setVisibility(View.VISIBLE);
							}
					}  
				});
				// With no temperature sensor the toggle stays off and cannot be switched on.
				if(mIsNoTemperatureSensor) {
					toggleTemp.setEnabled(false);
				}
			}
			met_jiaozhun = (EditText) textEntryView.findViewById(R.id.sealevel_edit);
			met_jiaozhunwendu = (EditText) textEntryView.findViewById(R.id.temperature_edit);
			
			Dialog alertDialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle("校准").setView(textEntryView)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 只有当文本框中的文字大于0时，才能够启动计算
									if(met_jiaozhun.getText().length() > 0) {
										SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
										SharedPreferences.Editor editor = sharedPref.edit();
										// The entry is parsed as a whole number of pascals.
										mpressure_jiaozhun = Integer.valueOf(met_jiaozhun.getText().toString());
										editor.putLong("sealevelpress", mpressure_jiaozhun);
										if(toggleTemp.isChecked()) {
											mIsInnerTemperature = true;
											editor.putBoolean("shiyongneizhi", true);
										}
										else {
											// With the toggle off but the temperature field empty,
											// the previous temperature mode and value are kept.
											if(met_jiaozhunwendu.getText().length() > 0) {
												mIsInnerTemperature = false;
												editor.putBoolean("shiyongneizhi", false);
												mtemperature_jiaozhun = Float.valueOf(met_jiaozhunwendu.getText().toString());
												editor.putFloat("jiaozhunwedu", mtemperature_jiaozhun);
											}
										}
										// Changes reach the fields immediately and the preferences
										// only on commit; onCreate reads them on the next start.
										editor.commit();
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			// Pre-fills the sea-level field with the stored value before the dialog is shown; the
			// positive button reads it back on confirm.
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			mpressure_jiaozhun = sharedPref.getLong("sealevelpress", 101325);
			met_jiaozhun.setText(String.valueOf(mpressure_jiaozhun));
			alertDialog.show();
		}
		else if(item.getItemId() == R.id.menu_reset){
			// The current reading becomes the baseline. If no reading has arrived yet it is 0, and
			// the next pressure event takes its reading as the baseline.
			mpressure_xiangdui = mpressure;
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putFloat("xiangduipress", mpressure_xiangdui);
			editor.commit();
		}
		// Every menu choice, handled or not, still passes to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Unregistering happens only when both sensors exist, the same condition onResume uses to
		// register again.
		if(!mIsNoPressureSensor && !mIsNoTemperatureSensor) {
			mSensorManager.unregisterListener(this);
		}
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!mIsNoPressureSensor && !mIsNoTemperatureSensor){
			// The manager is fetched again before both sensors are registered.
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
}
