/*
 * Connects the page to a BLE water-reading device. openDevice replaces any existing BleScanner
 * with a new one whose Handler feeds DeviceMessageHandler, which calls back into the page, and
 * closeDevice and onDestroy release it. state holds the latest water level written by
 * DeviceMessageHandler and is cleared on each open and close.
 */
package app.bridge;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;

import app.bridge.callback.BridgeHost;
import app.bridge.message.ParsedUrl;
import app.util.BleScanner;
import app.webview.WebPageController;

import java.util.HashMap;
import java.util.Map;

/** 蓝牙设备模块：连接检测设备，采集水分数据并计算得分。 */
public class WaterDeviceModule extends BaseModule {
    public BleScanner scanner;

    /** 设备状态缓存，记录最新水分数值 */
    public Map<String, Object> state = new HashMap();

    public WaterDeviceModule(Context context, WebPageController bridgeManager) {
        super(context, bridgeManager);
    }

    /** 关闭蓝牙连接与扫描 */
    public void closeDevice(ParsedUrl msg, BridgeHost callback) {
        if (hasMissingParam(msg.queryParams, "type")) {
            callback.sendResponse(msg, false, wrapErrorResult("PARAM_ERR", "type不能为空"));
            return;
        }
        this.state.remove("water");
        if (this.scanner != null) {
            this.scanner.release();
        }
        callback.sendResponse(msg, true, wrapResult(true));
    }

    /** 组件销毁时释放蓝牙资源 */
    @Override
    public void onDestroy() {
        if (this.scanner != null) {
            this.scanner.release();
        }
    }

    /** 打开蓝牙设备并启动扫描 */
    public void openDevice(ParsedUrl msg, BridgeHost callback) {
        Map params = msg.queryParams;
        // event is required because DeviceMessageHandler uses it as the name of the JS function it
        // calls.
        if (hasMissingParam(params, "type", "event")) {
            callback.sendResponse(msg, false, wrapErrorResult("PARAM_ERR", "type不能为空"));
            return;
        }
        String jsonStr = JSON.toJSONString(params);
        if ("water".equals(params.get("type").toString())) {
            // Reopening discards the cached level and releases the previous scanner before a new
            // one is built, so the new session starts without the earlier reading.
            this.state.remove("water");
            if (this.scanner != null) {
                this.scanner.release();
            }
            Handler msgHandler = new Handler(new DeviceMessageHandler(this, params));
            this.scanner = new BleScanner(this.context, msgHandler, "MyService");
            this.scanner.serviceUuid = "00001600-0000-1000-8000-00805f9b34fb";
            this.scanner.characteristicUuid = "00001601-0000-1000-8000-00805f9b34fb";
            this.scanner.startScan();
            // pollTask is first posted 1000 ms after startScan; pollIntervalMs holds the same 1000
            // ms value.
            this.scanner.pollIntervalMs = 1000;
            this.scanner.handler.postDelayed(this.scanner.pollTask, 1000);
            callback.sendResponse(msg, true, wrapResult(null));
            return;
        }
        // Any type other than water is refused with NO_HANDLER, and the message is built from the
        // name parameter.
        callback.sendResponse(msg, false, wrapErrorResult("NO_HANDLER", params.get("name") + "不支持"));
    }
}
