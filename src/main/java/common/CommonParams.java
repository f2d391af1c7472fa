package common;

import com.lorsator.emapp.BaseApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixed fields of a local device request.
 */
public class CommonParams {

    /** The envelope's fixed fields: protocol tag and version. */
    public static Map<String, Object> getBaseParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("T", "APS");
        params.put("V", "1");
        return params;
    }

    /** The fixed fields of a request body (messagedata): tag, version and the device's id. */
    public static Map<String, Object> getBodyParams() {
        Map<String, Object> params = getBaseParams();
        params.put("EID", BaseApplication.getInstance().getCurrentDeviceId());
        return params;
    }
}
