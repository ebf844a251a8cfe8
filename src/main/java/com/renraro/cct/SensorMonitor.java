/*
 * Turns battery broadcasts and proximity, light and temperature sensor events into ISensorListener
 * callbacks. The constructor looks up the default sensor of each type and only logs a warning for
 * each one missing. start registers the battery receiver and this object as a sensor listener, and
 * stop removes both, so stop needs a prior start on the same instance or unregisterReceiver
 * throws.
 */
package com.renraro.cct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class SensorMonitor implements SensorEventListener {
	private Context context;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private Sensor lightSensor;
	private Sensor temperatureSensor;
	private ISensorListener sensorListener;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
	            // The raw level extra is forwarded as is, 0 when absent.
	            int level = intent.getIntExtra("level", 0);
	            sensorListener.onBatteryLevelChanged(level);
	            
	            int plugged = intent.getIntExtra("plugged", 0);
	            // Any nonzero plugged value counts as external power, whatever the source.
	            sensorListener.onPowerStatusChanged(plugged != 0);
	        }
	    }
	};
	
	public SensorMonitor(Context context, ISensorListener sensorListener) {
		this.sensorListener = sensorListener;
		this.context = context;
		
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
		if (proximitySensor == null) {
			Log.w(Constants.TAG, "No proximity sensor found");
		}
		
		if (lightSensor == null) {
			Log.w(Constants.TAG, "No light sensor found");
		}
		
		if (temperatureSensor == null) {
			Log.w(Constants.TAG, "No temperature sensor found");
		}
	}
	
	public void start() {
		// listen for battery changes
		context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public void stop()
	{
		context.unregisterReceiver(batteryReceiver);
		// Removes this listener from all three sensors at once.
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dispatches by sensor type; values[0] is the distance in cm, light in lux or temperature
		// in degrees Celsius.
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			sensorListener.onProximityChanged(event.values[0]);
		} else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
			sensorListener.onLightChanged(event.values[0]);
		} else if (event.sensor.getType() == Sensor.TYPE_TEMPERATURE) {
			sensorListener.onTemperatureChanged(event.values[0]);
		}
	}
}
