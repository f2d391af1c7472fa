package com.lorsator.emapp.apStorage.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.FullUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.communication.CommunicationClient;
import app.communication.DeviceResponse;
import app.communication.MessageBuilder;
import cloud.CloudServer;
import device.DeviceStandIn;
import mqtt.MessageCallback;
import utils.MessageParser;
import util.ValueUtils;

/** The online link: the app's envelopes over the cloud stand-in's broker to the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyMQTTServiceTest {

    private CloudServer cloud;
    private DeviceStandIn device;
    private ServiceController<MyMQTTService> service;
    /**
     * Filled by the receiver registered in startStandIns, but only when the main looper is idled;
     * await removes each intent it returns, so later calls see only newer or unmatched broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = BaseApplication.getContext();

    @Before
    public void startStandIns() throws Exception {
        cloud = CloudServer.start();
        System.setProperty("emapp.mqtt.url", cloud.startBroker(0));
        BaseApplication.setUser(new Gson().fromJson("{\"user\":{\"id\":\"U-ESS\"}}", FullUser.class));
        BaseApplication.getInstance().setOnlineFlag("online");
        BaseApplication.getInstance().setSystemId("S-ESS");
        BaseApplication.getInstance().setCurrentDeviceId("B05000004001");
        // the login as the home page stores it
        Map<String, Object> login = new CommunicationClient().getMqttAuthInfo().getDataList().get(0);
        // Stored before the service exists; wrongLoginGivesTheFailedConnectStatus overwrites the
        // password after this to make the connection fail.
        BaseApplication.getInstance().setMqttUsername(String.valueOf(login.get("mqttUsername")));
        BaseApplication.getInstance().setMqttPassword(String.valueOf(login.get("mqttPassword")));

        device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        device.put("deviceInfo", "EID", "B05000004001");
        // The device joins with the same login the app stored, so both sides authenticate alike.
        device.joinBroker(System.getProperty("emapp.mqtt.url"), String.valueOf(login.get("mqttUsername")), String.valueOf(login.get("mqttPassword")));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("mqtt_service"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopStandIns() throws Exception {
        cloud.stop();
        device.stop();
        service.destroy();
        BaseApplication.setUser(null);
    }

    /**
     * Polls up to 800 rounds with a 25 ms sleep each, idling the main looper first so queued
     * broadcasts reach the receiver. It returns the first intent carrying the extra. Removing from
     * the list inside the for-each is followed at once by return, so the iteration never resumes.
     * If nothing matches, it fails with an AssertionError naming the extra.
     */
    private String await(String extra) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.hasExtra(extra)) {
                    broadcasts.remove(intent);
                    return intent.getStringExtra(extra);
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no broadcast with " + extra);
    }

    private void connect() throws InterruptedException {
        service = Robolectric.buildService(MyMQTTService.class).create();
        // create() starts the service's connection, and its outcome arrives as a "connectStatus"
        // broadcast.
        assertEquals("success", await("connectStatus"));
    }

    /** A request as the screens fill it before handing it to MessageBuilder or the client. */
    private static Map<String, Object> request(String messagetype) {
        Map<String, Object> request = new HashMap<>();
        request.put("ecuid", "B05000004001");
        // A random UUID without dashes (32 hex characters) gives each request its own id; answers
        // are matched to requests by it.
        request.put("messageid", UUID.randomUUID().toString().replace("-", ""));
        request.put("messagetype", messagetype);
        request.put("datatype", "sysmode");
        return request;
    }

    /** What parseMessage calls back for the request, as "name=value" lines. */
    private List<String> answerTo(Map<String, Object> request) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        MessageParser.parseMessage(request, await("message"), false, context, new MessageCallback() {
            @Override
            public void onCode(Object status) {
                calls.add("code=" + status);
            }

            @Override
            public void onData(Object data) {
                // The data is parsed as a list of maps, and only the first row's "mode" is
                // recorded.
                calls.add("mode=" + ValueUtils.parseMapList(String.valueOf(data)).get(0).get("mode"));
            }

            @Override
            public void onResult(Object setResult) {
                calls.add("result=" + setResult);
            }
        });
        return calls;
    }

    @Test
    public void getBuiltForMqttComesBackAsTheBroadcastWithTheUnitsValue() throws Exception {
        connect();
        Map<String, Object> get = request("get");
        MessageBuilder.getSysMode(get, "S-ESS", "B05000004001");
        DeviceResponse answer = MessageParser.parse(await("message"), context);
        assertEquals(true, answer.buildResult(true).get("result"));
        assertEquals(get.get("messageid"), answer.getMessages().get(0).get("messageid"));
        assertEquals("1", answer.getDataList().get(0).get("mode"));
    }

    @Test
    public void setOverMqttIsSeenByTheNextGetOnBothLinks() throws Exception {
        connect();
        Map<String, Object> set = request("set");
        Map<String, Object> body = new HashMap<>();
        body.put("mode", "2");
        set.put("messagedata", body);
        MyMQTTService.publish(set);
        // A set answers with a code and a result and no data callback.
        assertEquals(List.of("code=200", "result=200"), answerTo(set));
        // the same unit on the local link
        BaseApplication.getInstance().setOnlineFlag("offline");
        assertEquals("2", new CommunicationClient().getSystemMode(new HashMap<>()).getDataList().get(0).get("mode"));

        // The body map was already published, so changing it here affects only the local set that
        // follows.
        body.put("mode", "3");
        new CommunicationClient().setSystemMode(new HashMap<>(), body);
        Map<String, Object> get = request("get");
        MessageBuilder.getSysMode(get, "S-ESS", "B05000004001");
        assertEquals(List.of("code=200", "mode=3"), answerTo(get));

        // an answer to another request calls nothing back
        MessageBuilder.getSysMode(request("get"), "S-ESS", "B05000004001");
        assertTrue(answerTo(get).isEmpty());
    }

    @Test
    public void wrongLoginGivesTheFailedConnectStatus() throws Exception {
        // Replaces the stored password after startStandIns, before the service reads it.
        BaseApplication.getInstance().setMqttPassword("not-the-password");
        service = Robolectric.buildService(MyMQTTService.class).create();
        assertEquals("failed", await("connectStatus"));
    }
}
