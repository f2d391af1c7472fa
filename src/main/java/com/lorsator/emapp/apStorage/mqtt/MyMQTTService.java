package com.lorsator.emapp.apStorage.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorsator.emapp.BaseApplication;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import json.JsonParser;
import util.ApiConstants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * The storage unit's online link: an MQTT client of the cloud's broker, logged in with the
 * login stored in BaseApplication (getMqttAuthInfo). The app publishes each request envelope
 * (JSON) to "storage/&lt;device id&gt;/request" and the unit answers on "storage/&lt;device id&gt;/reply";
 * every answer is broadcast inside the app as action "mqtt_service" with extra "message" (the
 * answer JSON), the connect as extra "connectStatus" ("success", or "failed" when refused).
 * The broker is tcp://&lt;cloud host&gt;:1883, or the system property emapp.mqtt.url.
 */
public class MyMQTTService extends Service {

    private static final String TAG = "MyMQTTService";
    private static MqttAsyncClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        String deviceId = BaseApplication.getInstance().getCurrentDeviceId();
        String url = System.getProperty("emapp.mqtt.url", "tcp://" + URI.create(ApiConstants.WEB_BASE_URL).getHost() + ":1883");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(BaseApplication.getInstance().getMqttUsername());
        options.setPassword(BaseApplication.getInstance().getMqttPassword().toCharArray());
        new Thread(() -> {
            try {
                client = new MqttAsyncClient(url, MqttAsyncClient.generateClientId(), new MemoryPersistence());
                client.setCallback(new MqttCallback() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        Log.w(TAG, "connection lost", cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) {
                        broadcast("message", new String(message.getPayload(), StandardCharsets.UTF_8));
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {
                    }
                });
                client.connect(options).waitForCompletion();
                client.subscribe("storage/" + deviceId + "/reply", 1).waitForCompletion();
                broadcast("connectStatus", "success");
            } catch (MqttException e) {
                Log.w(TAG, url, e);
                broadcast("connectStatus", "failed");
            }
        }).start();
    }

    private void broadcast(String extra, String value) {
        sendBroadcast(new Intent("mqtt_service").setPackage(getPackageName()).putExtra(extra, value));
    }

    /** Sends the request envelope to the current unit; nothing is sent while not connected. */
    public static void publish(Map<String, Object> envelope) {
        try {
            if (client != null && client.isConnected()) {
                client.publish("storage/" + BaseApplication.getInstance().getCurrentDeviceId() + "/request",
                        JsonParser.toJson(envelope).getBytes(StandardCharsets.UTF_8), 1, false);
            }
        } catch (MqttException e) {
            Log.w(TAG, "publish", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        try {
            if (client != null) {
                client.close(true);
            }
        } catch (MqttException e) {
            Log.w(TAG, "close", e);
        }
        client = null;
        super.onDestroy();
    }
}
