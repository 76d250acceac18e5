/*
 * Drives a light unit over a serial port through one shared instance. Construction scans serial
 * devices, opens the one named ttyS4 at 115200 baud, and relays open results and sent or received
 * bytes to the registered OnRightListener. A successful open starts a heartbeat that resends a
 * fixed command every two seconds on the main thread. Each command is decoded text plus a line
 * ending, re-encoded to hex and sent as bytes.
 */
package com.garnetro.serialportlibrary.control;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import codec.CommandEncoder;
import com.garnetro.serialportlibrary.SerialPortManager;
import com.garnetro.serialportlibrary.listener.OnOpenSerialPortListener;
import com.garnetro.serialportlibrary.listener.OnSerialPortDataListener;
import common.text.StringBuilders;
import device.SerialDevice;
import device.SerialDeviceScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 灯光管理
 */
public final class LightManager implements OnOpenSerialPortListener {

	/**
	 * Built eagerly when the class loads, so the device scan and open in the constructor happen on
	 * first use of the class.
	 */
	private static final LightManager INSTANCE = new LightManager();
	private Handler handler;


	@Override
	public void onFail(File device, Status status) {
		System.out.println("OpenSerialPort onFail");
		// Only a missing read/write permission gets its own message; every other status is
		// reported as a general open failure.
		String msg = status == Status.NO_READ_WRITE_PERMISSION ? "没有读写权限" : "串口打开失败";
		if (onRightListener != null) {
			onRightListener.onFail(device, status,msg);
		}
	}

	@Override
	public void onSuccess(File device) {
		startIntervalTask();
		System.out.println("OpenSerialPort onSuccess");
		if (onRightListener != null) {
			onRightListener.onSuccess(device);
		}
	}

	private OnRightListener onRightListener  = null;

	private SerialPortManager mSerialPortManager;

	private final List<SerialDevice> deviceList = new ArrayList<>();
	private final String BRIGHTNESS = "60%";
	private String deviceName = "ttyS4";

	private LightManager() {
		initSerialPort();
	}

	private AtomicReference<SerialDevice> getDeviceAtomicReference() {
		ArrayList<SerialDevice> devices = new SerialDeviceScanner().scan();
		deviceList.clear();
		for (int i = 0; i < devices.size(); i++) {
			SerialDevice serialDevice = devices.get(i);
			deviceList.add(serialDevice);
		}
		
		// A holder lets the lambda assign the result; the last match wins, and it stays empty when
		// none match.
		AtomicReference<SerialDevice> deviceAtomicReference = new AtomicReference<>();
		if (!devices.isEmpty()) {
			devices.forEach(serialDevice -> {
				if (serialDevice.getName().equals(deviceName) && serialDevice.getType().equals("serial")) {
					deviceAtomicReference.set(serialDevice);
				}
			});
		}
		return deviceAtomicReference;
	}

	public static LightManager getInstance() {
		return INSTANCE;
	}

	private void sendHeart() {
		String hexString = CommandEncoder.decode("460C074180BDBF82745A92AEE95A7C29");
		String encode = CommandEncoder.encode(hexString + "\n\r");//转换
		//发送数据
		if (mSerialPortManager != null) {
			mSerialPortManager.send(hex2bytes(encode));
		}
	}

	//保持心跳
	private final Runnable intervalRunnable = new Runnable() {
		@Override
		public void run() {
			sendHeart();
			// Reposts itself so it repeats every 2000 ms until stopIntervalTask removes it.
			handler.postDelayed(this, 2_000);
		}
	};

	/***
	 * 关闭灯光
	 */
	public void closeLight() {
		if (mSerialPortManager == null) {
			return;
		}
		String hexString = CommandEncoder.decode("4729215C573B38FD3443AC9C020D39EA");
		String encode = CommandEncoder.encode(hexString + "\n\r");//转换
		//发送数据
		mSerialPortManager.send(hex2bytes(encode));
	}

	/**
	 * 十六进制字符串转成字节数组
	 *
	 * @param hexString 十六进制字符串
	 * @return byte[]
	 */
	public byte[] hex2bytes(String hexString) {
		if (null == hexString || hexString.length() < 1) {
			return null;
		} else {
			if (hexString.length() % 2 != 0) {
				// An odd length gets a leading zero, so "ABC" becomes "0ABC" and yields {0x0A,
				// 0xBC}.
				hexString = StringBuilders.concat("0", hexString);
			}
			byte[] result = new byte[(hexString.length() + 1) / 2];
			int j = 0;
			try {
				for (int i = 0; i < hexString.length(); i += 2) {
					// The high digit is shifted into the top four bits and the low digit fills the
					// bottom four, so "1F" gives 1 << 4 | 15 = 0x1F.
					result[j] = (byte) ((byte) ((Character.digit(hexString.charAt(i), 16) & 0xFF)) << 4
							| (byte) (Character.digit(hexString.charAt(i + 1), 16) & 0xFF));
					j++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}
	}

	public void initSerialPort() {
		//初始化串口
		try {
			// Scanning happens before any previous manager is released, and a new manager replaces
			// it, so calling this again reconnects.
			AtomicReference<SerialDevice> deviceAtomicReference = getDeviceAtomicReference();
			if (mSerialPortManager != null) {
				mSerialPortManager.release();
			}
			mSerialPortManager = new SerialPortManager();
			mSerialPortManager.setOpenListener(this).setDataListener(new OnSerialPortDataListener() {
						@Override
						public void onDataReceived(byte[] bytes) {
							if (onRightListener != null) {
								onRightListener.onDataReceived(bytes);
							}
						}

						@Override
						public void onDataSent(byte[] bytes) {
							if (onRightListener != null) {
								onRightListener.onDataSent(bytes);
							}
						}
					})
					.open(deviceAtomicReference.get().getPath(), 115200);
		} catch (Exception e) {
			// This is also reached when no scanned device matched: get() returns null, the path
			// lookup throws after both listeners are set, and mSerialPortManager stays assigned
			// but unopened.
			e.printStackTrace();
		}
	}


	public void openLight(LightType lightType) {
		if (mSerialPortManager == null) {
			return;
		}
		//发送数据
		String lightCommand = "";
		switch (lightType) {
			case POSITIVE_BIAS:
				//正偏
				lightCommand = CommandEncoder.decode("3DB0FAB691F8470E52C4DE3CFA8BBCF7") + BRIGHTNESS + "\n\r";
				break;
			case NEGATIVE_BIAS:
				lightCommand = CommandEncoder.decode("A0596215F5C8170E7B2AB9863DCF8DE1") + BRIGHTNESS + "\n\r";
				break;
			case WHITE_LIGHT:
				//白光
				lightCommand = CommandEncoder.decode("58382D30E5572A5FC1E4141E57102D6D") + BRIGHTNESS + "\n\r";
				break;
			case WOODS_LAMP:
				lightCommand = CommandEncoder.decode("A2FF176162F4499F81560410F7D7C0E0") + BRIGHTNESS + "\n\r";
				break;
			case UV:
				lightCommand =CommandEncoder.decode("2F009D1C53D4BEB4BFC6D5276DB5D471") + BRIGHTNESS + "\n\r";
				break;
		}

		// lightCommand stays empty only for a value matching no case; each of the five current
		// values has one.
		if (TextUtils.isEmpty(lightCommand)){
			return;
		}

		// lightCommand already ends in "\n\r", as the heartbeat and close commands do.
		lightCommand = CommandEncoder.encode(lightCommand);//转换
		mSerialPortManager.send(hex2bytes(lightCommand));
	}

	/**
	 * 注册数据回掉监听
	 *
	 * @param rightListener 数据回调
	 */
	public void registerListener(OnRightListener rightListener) {
		if (null != rightListener) {
			// Only one listener is held; a new non-null one replaces it and null is ignored, so
			// unRegisterListener is the way to clear it.
			onRightListener = rightListener;
		}
	}

	public void shutdown() {
		// The off command goes out before release, since closeLight does nothing once the manager
		// is null.
		closeLight();
		if (mSerialPortManager != null) {
			mSerialPortManager.release();
			mSerialPortManager = null;
		}
		unRegisterListener();
		stopIntervalTask();
	}

	public void startIntervalTask() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		// Removing first keeps repeated starts, such as a second successful open, from running two
		// heartbeat chains.
		handler.removeCallbacks(intervalRunnable);
		handler.post(intervalRunnable);
	}

	public void stopIntervalTask() {
		if (handler != null) {
			handler.removeCallbacks(intervalRunnable);
			handler = null;
		}
	}

	/**
	 * 解除回调监听
	 */
	public void unRegisterListener() {
		if (null != onRightListener) {
			onRightListener = null;
		}
	}

}
