/*
 * Drives each sensor path from its lowest input to the value the app reads. BLE heart rate goes
 * through a bound service and a simulated GATT notification. The BLE decoders are fed raw
 * characteristic bytes. ANT+ managers receive events pushed through the PCC classes' static send
 * methods. The classic Bluetooth manager reads a frame fed into a shadow socket. The Elite trainer
 * controller talks through an AntChannel whose far end the test plays. setUp stores ADDRESS as the
 * heart-rate sensor address, and the BLE and classic tests both connect to that device.
 */
package ch.bribedex.sphmtb.service.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import ch.bribedex.sphmtb.R;
import ch.bribedex.sphmtb.ant.EliteChannelController;
import ch.bribedex.sphmtb.ant.EliteChannelInfo;
import ch.bribedex.sphmtb.ant.util.EliteRealTourUtilsImpl;
import ch.bribedex.sphmtb.content.TDSensor;
import ch.bribedex.sphmtb.util.PrefUtils;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	/**
	 * Used both as the stored sensor address and as the remote device that the tests simulate.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted up front, so the sensor code's Bluetooth permission checks pass under
		// Robolectric.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		PrefUtils.setString(app, R.string.bluetooth_hrm_sensor_address_key, ADDRESS);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bleHeartRateNotificationReachesController() {
		BluetoothLEServiceHRM service = Robolectric.setupService(BluetoothLEServiceHRM.class);
		// Makes a bindService call for this component return this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLEServiceHRM.class), service.onBind(null));
		BluetoothLEControllerHRM controller = new BluetoothLEControllerHRM();
		controller.startSensor(app);
		// Lets the service connection and the controller's start-up run on the main looper.
		idle();

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		// Once the connection is simulated, the device holds the GATT that the service opened, and
		// get(0) takes it.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic hr = new BluetoothGattCharacteristic(BluetoothLEServiceHRM.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// Flags 0x01 select the 16-bit heart-rate format of the BLE Heart Rate Measurement, so the
		// little-endian bytes 0x90 0x00 give 144.
		hr.setValue(new byte[] { 0x01, (byte) 0x90, 0x00 });
		// Delivers the characteristic straight to the service's GATT callback, as a notification
		// from the sensor would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, hr);
		idle();

		assertEquals(TDSensor.SensorState.CONNECTED, controller.getSensorState());
		assertTrue(controller.isNewHeartValueAvailable());
		assertEquals("144", controller.getHeartrateValue());
		controller.stopSensor();
	}

	@Test
	public void decodersReadUint8HeartRateAndSignedPower() {
		// Flags 0x00 select the 8-bit format. 0xB4, which is -76 as a Java byte, must be read
		// unsigned as 180, and the trailing 0x7F is ignored.
		assertEquals(180, BluetoothLEServiceHRM.heartRate(new byte[] { 0x00, (byte) 0xB4, 0x7F }));
		Intent intent = new Intent();
		// Two flag bytes come first, then the instantaneous power as a signed little-endian 16-bit
		// value: 0xFFF6 is -10.
		assertTrue(Robolectric.setupService(BluetoothLEServicePWR.class).putValues(intent, BluetoothLEServicePWR.CYCLING_POWER_MEASUREMENT, new byte[] { 0, 0, (byte) 0xF6, (byte) 0xFF }));
		assertEquals("-10", intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_POWER3"));
	}

	@Test
	public void cscDeltasGiveSpeedAndCadenceAcrossRollover() {
		BluetoothLEServiceCadence service = Robolectric.setupService(BluetoothLEServiceCadence.class);
		// The circumference is 2000 mm, so four wheel revolutions cover 8 m.
		service.setWheelCircumference(2000);
		UUID csc = BluetoothLEServiceCadence.CSC_MEASUREMENT;
		// wheel 100 revs at 0xFF00, crank 0xFFFE revs at 0xFC00: nothing to compare with yet
		assertFalse(service.putValues(new Intent(), csc, new byte[] { 0x03, 100, 0, 0, 0, 0x00, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x00, (byte) 0xFC }));
		// +4 wheel revs in 1 s, +3 crank revs in 2 s, every counter and time rolled over
		Intent intent = new Intent();
		// Event times count 1/1024 s. Wheel: (0x0300 - 0xFF00) mod 65536 = 1024, which is 1 s, and
		// 4 revs * 2 m gives 8.0. Crank: (0x0001 - 0xFFFE) mod 65536 = 3 revs over (0x0400 -
		// 0xFC00) mod 65536 = 2048, which is 2 s, so 1.5 rev/s is 90 per minute.
		assertTrue(service.putValues(intent, csc, new byte[] { 0x03, 104, 0, 0, 0, 0x00, 0x03, 0x01, 0x00, 0x00, 0x04 }));
		assertEquals(8.0, Double.valueOf(intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_SPEED3")), 1e-9);
		assertEquals("90", intent.getStringExtra("ch.bribedex.sphmtb.bluetooth.le.EXTRA_DATA_CADENCE3"));
		// same event times again: nothing new
		assertFalse(service.putValues(new Intent(), csc, new byte[] { 0x03, 104, 0, 0, 0, 0x00, 0x03, 0x01, 0x00, 0x00, 0x04 }));
	}

	@Test
	public void antPlusEventsReachManagers() {
		AntPlusHeartManager heart = new AntPlusHeartManager();
		heart.startHeartSensor(app);
		AntPlusHeartRatePcc.sendHeartRate(1000, 150);
		AntPlusHeartRatePcc.sendHeartRate(2000, 0);
		AntPlusHeartRatePcc.sendHeartRate(500, 160);
		// After these three events the manager still reports 150, so neither the zero reading nor
		// the later call with 160 replaced it.
		assertEquals(TDSensor.SensorState.CONNECTED, heart.getSensorState());
		assertTrue(heart.isNewHeartValueAvailable());
		assertEquals(150, heart.getHeart());
		heart.stopHeartSensor();

		AntPlusCadenceManager cadence = new AntPlusCadenceManager(app, 2000, R.string.ant_plus_cadence_sensor_number_key);
		cadence.startCadenceSensor();
		AntPlusBikeCadencePcc.sendCadence(1000, new BigDecimal(85));
		// 4 revolutions per second on the 2 m wheel gives 8 m/s.
		AntPlusBikeSpeedDistancePcc.sendWheelRevolutions(1000, new BigDecimal(4));
		assertEquals(85, cadence.getCadence());
		assertEquals(8.0f, cadence.getSpeed(), 1e-4f);
		// 0.4 rev/s on a 2 m wheel: 0.8 m/s, below 1
		AntPlusBikeSpeedDistancePcc.sendWheelRevolutions(2000, new BigDecimal("0.4"));
		assertEquals(0.8f, cadence.getSpeed(), 1e-4f);
		cadence.stopCadenceSensor();
	}

	@Test
	public void antPlusCadenceStaysConnectedWhileTracking() {
		AntPlusCadenceManager cadence = new AntPlusCadenceManager(app, 2000, R.string.ant_plus_cadence_sensor_number_key);
		cadence.startCadenceSensor();
		// bcPcc and bsPcc are reached directly, and the state is CONNECTED once both report
		// TRACKING.
		cadence.bcPcc.changeDeviceState(DeviceState.TRACKING);
		cadence.bsPcc.changeDeviceState(DeviceState.TRACKING);
		assertEquals(TDSensor.SensorState.CONNECTED, cadence.getSensorState());
		cadence.stopCadenceSensor();
	}

	@Test
	public void classicBluetoothFrameReachesDataSet() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		TDSensorManager manager = SensorManagerFactory.getSystemSensorManager(app);
		BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// a stray byte, then a frame: header, length 8, check, sequence 3, status, 140 bpm, one RR
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 0x42, (byte) 0xFE, 0x08, (byte) 0xF7, 0x03, (byte) 0xF1, (byte) 0x8C, 0x01, (byte) 0xAB });
		// Waits up to about 2 s (100 * 20 ms), sleeping rather than idling the looper, because the
		// frame is read on another thread.
		for (int i = 0; i < 100 && !manager.isSensorDataSetValid(); i++) Thread.sleep(20);

		assertTrue(manager.isEnabled());
		assertEquals(TDSensor.SensorState.CONNECTED, manager.getSensorState());
		// A round trip through toByteArray and parseFrom checks that the stored data set survives
		// serialization.
		TDSensor.SensorDataSet stored = TDSensor.SensorDataSet.parseFrom(manager.getSensorDataSet().toByteArray());
		assertEquals(TDSensor.SensorState.SENDING, stored.getHeartRate().getState());
		assertEquals(140, stored.getHeartRate().getValue());
		SensorManagerFactory.releaseSystemSensorManager();
		// Releasing the factory's manager resets this same object's state to NONE.
		assertEquals(TDSensor.SensorState.NONE, manager.getSensorState());
	}

	@Test
	public void eliteTrainerAnswerOpensChannelAndGetsResistance() {
		EliteChannelController controller = new EliteChannelController(app, new AntChannel(), false, 1, new EliteChannelController.ChannelBroadcastListener() {
			@Override
			public void onBroadcastChanged(EliteChannelInfo info) {
			}
		});
		// Opens the channel, which the stub then counts among the open channels that
		// broadcastFromDevice reaches.
		controller.openChannel();
		// 20 km/h and 137 W is the 80 row of the table
		controller.setResistanceValue(new EliteRealTourUtilsImpl().compute(20 / 3.6f, 137));
		AntChannel.broadcastFromDevice(new byte[8]);
		// The device answers twice, yet exactly one channel-opened broadcast may be sent.
		AntChannel.broadcastFromDevice(new byte[8]);

		int opened = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("channel_opened_msg3".equals(intent.getAction())) opened++;
		}
		assertEquals(1, opened);
		// The last data the controller handed the channel to send to the trainer.
		assertArrayEquals(new byte[] { 0x30, -1, -1, -1, -1, -1, -1, 63 }, AntChannel.getLastSent());
		controller.close();
	}
}
