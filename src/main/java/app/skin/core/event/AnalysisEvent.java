package app.skin.core.event;

import java.util.Map;

/**
 * Posted on EventBus when an analysis ends (CameraActivity), received by MainActivity.
 */
public class AnalysisEvent {
    public final int type;
    public Map<String, String> params;

    public AnalysisEvent(int type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }
}
