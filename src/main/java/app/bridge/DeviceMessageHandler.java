/*
 * Turns messages from the BLE scanner's Handler into JavaScript events for the page. It calls the
 * function named by the openDevice request's event parameter with a map holding the message's what
 * code. For data frames the map also carries a decoded reading and its status, and valid readings
 * update the module's cached water value.
 */
package app.bridge;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.mlz.decode.DecryptUtil;


import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙设备消息处理器。
 *
 * <p>解析设备上报的数据，换算水分值与得分后回调给页面。
 */
public final class DeviceMessageHandler implements Handler.Callback {
    public final WaterDeviceModule module;
    /**
     * Query parameters of the openDevice request; its event value names the JS function called for
     * every message.
     */
    public final Map bindings;

    @Override
    public final boolean handleMessage(Message message) {
        WaterDeviceModule mod = this.module;
        Map mappings = this.bindings;

        Map<String, Object> result = new HashMap<>();
        result.put("action", message.what);

        // what == 3：设备上报了一帧数据
        if (message.what == 3) {
            byte[] rawData = message.getData().getByteArray("data");
            if (DecryptUtil.instance == null) DecryptUtil.instance = new DecryptUtil();
            // A decoded 0 drops the frame without any JS call. A decoded 2 reports status 0 with
            // no code, and other out-of-range values report status -1 with the raw value as code.
            int waterFlow = DecryptUtil.instance.decrypt(rawData);
            int status = 0;
            if (waterFlow == 0) return false;
            // 20000~60000 为有效读数，按千分之一换算，40 以上按对称方式折算得分
            if (waterFlow >= 20000 && waterFlow <= 60000) {
                status = 1;
                int waterLevel = Math.round(waterFlow * 0.001f);
                if (!mod.state.containsKey("water") || waterLevel != (int) mod.state.get("water")) {
                    mod.state.put("water", waterLevel);
                }
                // The score folds at 40 and spans 0 to 60. For example, 35000 gives level 35 and
                // score round(15/20*60)=45, and 50000 gives level 50, adjusted to 30, score 30;
                // levels 20 and 60 both score 0.
                int adjusted = waterLevel > 40 ? 80 - waterLevel : waterLevel;
                int score = Math.round((adjusted - 20) / 20f * 60f);
                result.put("result", waterLevel);
                result.put("score", score);
            } else if (waterFlow != 2) {
                status = -1;
                result.put("code", waterFlow);
            }
            result.put("status", status);
        }

        mod.bridge.callJs(mappings.get("event").toString(), result);
        JSON.toJSONString(result);

        return false;
    }

    public DeviceMessageHandler(WaterDeviceModule module, Map bindings) {
        this.module = module;
        this.bindings = bindings;
    }
}
