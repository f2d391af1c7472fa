/*
 * Checks that MessageBuilder.getLanInfo fills the request map in place. It sets the get/lan
 * message type, and a messagedata map holding the fixed T and V header, the current device id from
 * BaseApplication as EID, and the caller's parameters.
 */
package app.communication;

import static org.junit.Assert.assertEquals;

import com.lorsator.emapp.BaseApplication;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {

    @Test
    public void fillsTheEnvelopeWithTheCurrentDeviceHeader() {
        // EID is taken from BaseApplication when the request is built, so the id must be set
        // before the call.
        BaseApplication.getInstance().setCurrentDeviceId("215000001234");
        Map<String, Object> request = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        param.put("storageId", "S1");
        MessageBuilder.getLanInfo(request, param);

        assertEquals("get", request.get("messagetype"));
        assertEquals("lan", request.get("datatype"));
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) request.get("messagedata");
        assertEquals("APS", data.get("T"));
        assertEquals("1", data.get("V"));
        assertEquals("215000001234", data.get("EID"));
        assertEquals("S1", data.get("storageId"));
    }
}
