/*
 * Callback contract through which SensorMonitor reports light, proximity, battery level, external
 * power and temperature readings.
 */
package com.renraro.cct;

public interface ISensorListener {
	void onLightChanged(float light);
	void onProximityChanged(float near);
	void onBatteryLevelChanged(int level);
	void onPowerStatusChanged(boolean extPower);
	void onTemperatureChanged(float temp);
}
