/*
 * Drives NetworkManager.getInstance().request against the CloudServer started once for the class
 * and checks the parsed answers. Each call goes through send, which pumps the main looper until
 * the callback holds data or an error code, while a Gson TypeToken tells the callback what to
 * parse into. The tests cover sign-in, account and ECU data, a module map merged with
 * ComponentUtil and a day's module powers, then a refused connection, a non-JSON page and no
 * active network.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;
import http.ResultCode;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ComponentDetail;
import com.lorsator.emapp.po.ComponentSummary;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.FullUser;
import com.lorsator.emapp.po.ViewShell;
import util.ApiConstants;
import util.ComponentUtil;

/** The cloud requests of the sign-in, account and module-map screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private static CloudServer cloud;
    private Activity activity;

    @BeforeClass
    public static void startCloud() throws Exception {
        // start keeps the port of the emapp.cloud.url property when it is set; otherwise it binds
        // a free port and sets the property to the server's URL.
        cloud = CloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void openScreen() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    /** Records the answer; failures not overridden here reach onError through the defaults. */
    static class Answer<T> extends ResponseCallback<T> {
        final Type type;
        /**
         * data and errorCode stay null until a callback fills one of them; send polls exactly
         * these two fields.
         */
        T data;
        Integer errorCode;

        Answer(TypeToken<T> token) {
            type = token.getType();
        }

        @Override
        public void onSuccess(T data) {
            this.data = data;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public void onError(String msg, int code) {
            errorCode = code;
        }
    }

    /**
     * Every 5 ms for up to 20 s it idles the main looper so whatever was posted there runs,
     * stopping as soon as data or errorCode is set. On time-out both stay null, so a caller
     * reading .data.getData() fails with a NullPointerException instead of hanging.
     */
    private <T> Answer<T> send(String url, Map<String, ?> params, TypeToken<T> token) throws InterruptedException {
        Answer<T> answer = new Answer<>(token);
        NetworkManager.getInstance().request(activity, url, params, answer);
        for (long end = System.currentTimeMillis() + 20000; answer.data == null && answer.errorCode == null
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    /**
     * Arguments alternate key and value; an odd count throws at the last key, and a repeated key
     * keeps its last value.
     */
    private static Map<String, String> params(String... pairs) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    @Test
    public void signInAnswersTheAccountOrTheFailureFlag() throws Exception {
        TypeToken<BaseData<FullUser>> type = new TypeToken<BaseData<FullUser>>() {};
        FullUser user = send(ApiConstants.LOGIN_URL, params("username", "pvuser", "password", "pv-pass", "type", "0"), type).data.getData();
        assertEquals(1, user.getFlag());
        assertEquals("U-PV", user.getUser().getId());
        assertEquals("0", user.getUser().getUserGrade());
        // The server's sign-in answer removes the stored password from the user.
        assertNull(user.getUser().getPassword());
        assertEquals(1, user.getPvFlag());
        assertEquals(0, user.getStorageFlag());
        assertEquals(0, user.getSystem().getMeter_flag());

        // A wrong password still answers success; only flag 0 and the missing user show the
        // failure, since the data then holds nothing but the flag.
        BaseData<FullUser> wrong = send(ApiConstants.LOGIN_URL, params("username", "pvuser", "password", "nope", "type", "0"), type).data;
        assertTrue(ResultCode.isSuccess(wrong.getCode()));
        assertEquals(0, wrong.getData().getFlag());
        assertNull(wrong.getData().getUser());
    }

    @Test
    public void accountInfoAndEcuListAreThoseOfTheUser() throws Exception {
        FullUser installer = send(ApiConstants.USER_INFO, params("userId", "U-INST"), new TypeToken<BaseData<FullUser>>() {}).data.getData();
        assertEquals("installer", installer.getUser().getUserName());
        assertEquals("+46 8 555 000", installer.getUser().getUser_tel());

        TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>> type = new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>() {};
        // The ECU answer is an ordered JSON object keyed by ecuId, so the LinkedHashMap keeps the
        // data's order; each entry also carries its system's timezone as timezone_name.
        LinkedHashMap<String, ECUInfo> ecus = send(ApiConstants.ECU_LIST, params("userId", "U-PV", "type", "0"), type).data.getData();
        assertEquals("[E-PV-1, E-PV-2]", ecus.keySet().toString());
        assertEquals("216200001001", ecus.get("E-PV-1").getShowEcuId());
        assertEquals("Garage", ecus.get("E-PV-1").getEcuName());
        assertEquals("Europe/Stockholm", ecus.get("E-PV-2").getTimezone_name());
        // An unknown userId gets the server's account-lookup code 1012, which is not a success.
        assertFalse(ResultCode.isSuccess(send(ApiConstants.ECU_LIST, params("userId", "nobody"), type).data.getCode()));
    }

    @Test
    public void moduleMapAndDayPowerComeFromTheReadings() throws Exception {
        Map<String, String> view = params("systemId", "S-PV", "viewInfoId", "V-ROOF");
        ViewShell shell = send(ApiConstants.VIEW_LAYOUT, view, new TypeToken<BaseData<ViewShell>>() {}).data.getData();
        // detail and appendModule arrive as JSON strings inside the answer: the placed modules,
        // then the channels of the view's inverters that no placed module covers.
        List<ComponentDetail> details = ComponentUtil.parseDetails(shell.getDetail());
        ComponentUtil.appendModules(details, shell.getAppendModule());
        assertEquals(4, details.size());
        assertEquals(5, details.get(1).getConnectionLine());
        assertEquals("703000001002-2", details.get(3).getInverterInfoId());
        assertEquals(0, details.get(3).getXposition());
        assertEquals(2, details.get(3).getYposition());

        // The date is today in the system's zone, in the yyyyMMdd form the server parses; the
        // machine's own zone could name another day near midnight.
        String today = LocalDate.now(ZoneId.of("Europe/Stockholm")).format(DateTimeFormatter.BASIC_ISO_DATE);
        TypeToken<BaseData<ComponentSummary>> type = new TypeToken<BaseData<ComponentSummary>>() {};
        ComponentSummary day = send(ApiConstants.COMPONENT_DAY_POWER,
                params("systemId", "S-PV", "type", "2", "infoId", "V-ROOF", "date", today), type).data.getData();
        // time holds one epoch-ms entry per reading slot, detail one "id/values" part per module,
        // and power the per-slot total over the view's modules.
        assertEquals(5, day.getTime().split(",").length);
        assertTrue(day.getDetail().contains("703000001001-1/40,210,330,260,90"));
        assertEquals("143", day.getPower().split(",")[0]);
        // The server answers code 7 for a date with no readings.
        assertTrue(ResultCode.isNoData(send(ApiConstants.COMPONENT_DAY_POWER,
                params("systemId", "S-PV", "type", "2", "infoId", "V-ROOF", "date", "20200101"), type).data.getCode()));
    }

    @Test
    public void unreachableServerBadAnswerAndNoNetworkReachTheErrorCallback() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a local port with no listener, so
        // the request's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TypeToken<BaseData<FullUser>> type = new TypeToken<BaseData<FullUser>>() {};
        assertEquals(Integer.valueOf(300), send("http://127.0.0.1:" + closedPort + "/api/user/login", params(), type).errorCode);
        // a page is no JSON answer: onFailure, then onError with the HTTP status
        assertEquals(Integer.valueOf(200), send(ApiConstants.WEB_BASE_URL + "/connect-ecu.html", params(), type).errorCode);

        // With no active network the request also ends in onError with 300, and onSuccess is never
        // called.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer<BaseData<FullUser>> offline = send(ApiConstants.LOGIN_URL, params("username", "pvuser", "password", "pv-pass"), type);
        assertEquals(Integer.valueOf(300), offline.errorCode);
        assertNull(offline.data);
    }
}
