/*
 * Runs CommunicationClient's storage-account requests against a CloudServer that is started once
 * for the whole class, with Robolectric supplying the Android application context. Each test signs
 * a user in through BaseApplication, sends requests, and reads the first data map of each
 * DeviceResponse once buildResult has reported success. The @After hook clears the user, so every
 * test starts signed out. The chart test asks for today's date in a fixed zone, and the signed-out
 * test depends on no user being set.
 */
package app.communication;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.lorsator.emapp.BaseApplication;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;
import com.lorsator.emapp.po.FullUser;
import util.ValueUtils;

/** The storage account's cloud requests, read as the home and chart screens read them. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationClientCloudTest {

    private static CloudServer cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @After
    public void signOut() {
        // Clearing the user keeps signedOutUserGetsTheNoLoginCode from seeing a user left by an
        // earlier test, since JUnit runs tests in no fixed order.
        BaseApplication.setUser(null);
    }

    private static void signIn(String userId) {
        // Gson builds a FullUser whose only value is the nested user id; the id is spliced into
        // the JSON text unescaped, so it must not contain a quote.
        BaseApplication.setUser(new Gson().fromJson("{\"user\":{\"id\":\"" + userId + "\"}}", FullUser.class));
        // The online flag is set as part of signing in, and signOut does not reset it.
        BaseApplication.getInstance().setOnlineFlag("online");
    }

    private static Map<String, Object> first(DeviceResponse response) {
        response.setContext(BaseApplication.getContext());
        // Fails the test unless buildResult reports result true; the context is attached first.
        // The method then returns element 0 of the data list, so an empty list fails with an index
        // error rather than an assertion.
        assertEquals(true, response.buildResult(false).get("result"));
        return response.getDataList().get(0);
    }

    @Test
    public void homeGetsTheUnitsTheirOnlineStateAndMqttLogin() {
        signIn("U-ESS");
        CommunicationClient client = new CommunicationClient();
        // The list entry is turned into text with String.valueOf and parsed again into maps, one
        // per storage unit.
        List<Map<String, Object>> units = ValueUtils.parseMapList(String.valueOf(first(client.getStorageList()).get("list")));
        assertEquals(2, units.size());
        assertEquals("B05000004001", units.get(0).get("ecuDevId"));
        assertEquals("S-ESS", units.get(0).get("systemId"));

        // The online-status and MQTT requests take no arguments and read the device and system
        // from BaseApplication, so both must be set before these calls.
        BaseApplication.getInstance().setCurrentDeviceId("A05000004002");
        BaseApplication.getInstance().setSystemId("S-ESS");
        assertEquals("false", String.valueOf(first(client.getDeviceOnlineStatus()).get("isOnline")));
        Map<String, Object> auth = first(client.getMqttAuthInfo());
        assertEquals("mqtt-secret-2", auth.get("mqttPassword"));
        assertEquals(2, ValueUtils.parseMapList(String.valueOf(auth.get("authInfoList"))).size());

        Map<String, Object> params = new HashMap<>();
        params.put("ecuDevId", "A05000004002");
        // Unlike the calls above, getPvEcuList takes the device id in a parameter map, and its
        // data list is read without going through buildResult.
        assertEquals("216200004002", client.getPvEcuList(params).getDataList().get(1).get("ecuId"));
    }

    @Test
    public void energyStatsSumTheReadingsOfTheRequestedDates() {
        signIn("U-ESS");
        Map<String, String> params = new HashMap<>();
        params.put("systemId", "S-ESS");
        params.put("storageId", "B05000004001");
        // BASIC_ISO_DATE writes the day as yyyyMMdd. The day is taken in a fixed zone so that the
        // requested date does not depend on the zone of the test machine.
        params.put("date", LocalDate.now(ZoneId.of("Europe/Stockholm")).format(DateTimeFormatter.BASIC_ISO_DATE));
        // The second argument names the statistic. The current-day answer gives its time labels as
        // JSON text and its totals as strings.
        Map<String, Object> day = first(new CommunicationClient().getEnergyStats(params, "getStoragePowerOnCurrentDay"));
        assertEquals("[\"06:00:00\",\"09:00:00\",\"12:00:00\",\"15:00:00\",\"18:00:00\",\"21:00:00\"]", String.valueOf(day.get("timeString")));
        assertEquals("29.1", day.get("producedTotal"));
        assertEquals("19.2", day.get("selfUsedTotal"));

        Map<String, Object> years = first(new CommunicationClient().getEnergyStats(params, "getStorageYearlyEnergyInAll"));
        // The yearly answer holds real lists rather than JSON text, so ValueUtils.castList reads
        // them as lists of String.
        assertEquals("2024", ValueUtils.castList(years.get("timeString"), String.class).get(0));
        assertEquals("0.9", ValueUtils.castList(years.get("producedEnergy"), String.class).get(0));
    }

    @Test
    public void signedOutUserGetsTheNoLoginCode() {
        // No signIn here: the @After hook left the user null, so the request goes out signed out.
        DeviceResponse signedOut = new CommunicationClient().getStorageList();
        signedOut.setContext(BaseApplication.getContext());
        Map<String, Object> result = signedOut.buildResult(false);
        assertEquals(false, result.get("result"));
        assertEquals("5", result.get("code"));
    }
}
