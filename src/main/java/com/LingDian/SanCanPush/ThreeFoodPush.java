/*
 * Keeps one MQTT connection to the server named by the push_server resource and passes each
 * received payload, decoded as UTF-8, to MainActivity.callBackJs on the main thread. startPush
 * builds the client and callback, then starts an asynchronous connect. A failed first connect is
 * retried every five seconds through connectTask; later drops are left to the client's automatic
 * reconnect. The topics set records the wanted subscriptions. It can be edited at any time, is
 * sent to the broker only while connected, and is replayed whole by connectComplete.
 */
package com.LingDian.SanCanPush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lingDianSancan.ThreeFoodService.R;
import com.selsaro.FoodBeverage.MainActivity;

import io.selrerix.android.log.LogUtil;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 主题推送 (MQTT)：连接设置 push_server 所指的推送服务器，收到的消息交给页面 (MainActivity.callBackJs)
 */
public class ThreeFoodPush {
    private static final String MODULE = "ThreeFoodPush";
    private static final long RETRY_DELAY = 5000; // 连接失败后重试的间隔 (毫秒)
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion-ordered and free of duplicates, so adding a topic twice keeps one entry and
     * replays follow first-added order.
     */
    private final Set<String> topics = new LinkedHashSet<String>(); // 当前订阅的主题
    /**
     * Null before startPush, after stopPush, or after a rejected server address; isConnected
     * treats null as offline.
     */
    private MqttAsyncClient client;

    /**
     * One shared instance, so stopPush can cancel a queued retry with removeCallbacks.
     */
    private final Runnable connectTask = new Runnable() {
        public void run() {
            connect();
        }
    };

    public ThreeFoodPush(Context context) {
        this.context = context;
    }

    public void startPush() {
        try {
            client = new MqttAsyncClient(context.getString(R.string.push_server),
                    MqttAsyncClient.generateClientId(), new MemoryPersistence());
        } catch (MqttException e) {
            LogUtil.error(MODULE, "bad push server address", e);
            // With no client, subscribe calls still record topics but never reach a broker.
            return;
        }
        client.setCallback(new MqttCallbackExtended() {
            // Runs for the first connect and for every automatic reconnect, so topics recorded
            // while offline are subscribed here.
            public void connectComplete(boolean reconnect, String serverURI) {
                LogUtil.debug(MODULE, "connected to " + serverURI);
                subscribeAll();
            }

            public void connectionLost(Throwable cause) {
                LogUtil.warn(MODULE, "connection lost", cause);
            }

            public void messageArrived(String topic, MqttMessage message) {
                // Payloads from all topics are handled alike; the topic itself is not passed on.
                final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                handler.post(new Runnable() {
                    public void run() {
                        MainActivity.callBackJs(text);
                    }
                });
            }

            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        // Called after setCallback so connectComplete is in place before any connection can
        // finish.
        connect();
    }

    public void stopPush() {
        // Cancelled first so a queued retry cannot reconnect a client that is being closed.
        handler.removeCallbacks(connectTask);
        if (client != null) {
            try {
                // Waits 0 ms for quiesce and up to 1000 ms for the disconnect.
                client.disconnectForcibly(0, 1000);
                client.close();
            } catch (MqttException e) {
                LogUtil.warn(MODULE, "disconnect failed", e);
            }
            // Cleared even if disconnect failed; the topics set is kept for a later startPush.
            client = null;
        }
    }

    private void connect() {
        if (client == null) {
            return;
        }
        MqttConnectOptions options = new MqttConnectOptions();
        // Only covers drops after a successful connect; failures of this attempt go to retryLater
        // instead.
        options.setAutomaticReconnect(true); // 断线后自动重连
        try {
            // Returns at once; success needs no action here because connectComplete does the
            // subscribing.
            client.connect(options, null, new IMqttActionListener() {
                public void onSuccess(IMqttToken token) {
                }

                public void onFailure(IMqttToken token, Throwable e) {
                    retryLater(e);
                }
            });
        } catch (MqttException e) {
            retryLater(e);
        }
    }

    private void retryLater(Throwable e) {
        LogUtil.warn(MODULE, "connect failed, retrying", e);
        // Example: a refused connect at time t is tried again at t + 5000 ms, then every 5000 ms
        // after each further failure.
        handler.postDelayed(connectTask, RETRY_DELAY);
    }

    /**
     * 订阅主题；isSubAdd 为 true 时加到已订阅的主题中，否则替换它们
     */
    public synchronized void subscribeTopics(String[] newTopics, boolean isSubAdd) {
        // Replacing unsubscribes only held topics missing from the new list, so shared ones stay
        // active. Example: held {a, b}, new {b, c} drops a and ends with {b, c}.
        if (!isSubAdd) {
            Set<String> dropped = new LinkedHashSet<String>(topics);
            dropped.removeAll(Arrays.asList(newTopics));
            unsubscribeTopics(dropped.toArray(new String[0]));
        }
        // Recorded before subscribing so that, when offline, connectComplete picks the topics up
        // later.
        topics.addAll(Arrays.asList(newTopics));
        subscribe(newTopics);
    }

    /**
     * Drops topics from the record even when offline, so the next connect does not replay them.
     */
    public synchronized void unsubscribeTopics(String[] oldTopics) {
        topics.removeAll(Arrays.asList(oldTopics));
        if (oldTopics.length > 0 && isConnected()) {
            try {
                client.unsubscribe(oldTopics);
            } catch (MqttException e) {
                LogUtil.error(MODULE, "unsubscribe failed", e);
            }
        }
    }

    /**
     * Locked so topics cannot change while it is copied for the replay.
     */
    private synchronized void subscribeAll() {
        subscribe(topics.toArray(new String[0]));
    }

    // 未连接时只记下主题，连接成功后 (connectComplete) 再订阅
    private void subscribe(String[] newTopics) {
        if (newTopics.length == 0 || !isConnected()) {
            return;
        }
        // Each topic is requested at QoS 1, with one entry per topic.
        int[] qos = new int[newTopics.length];
        Arrays.fill(qos, 1);
        try {
            client.subscribe(newTopics, qos);
        } catch (MqttException e) {
            LogUtil.error(MODULE, "subscribe failed", e);
        }
    }

    private boolean isConnected() {
        return client != null && client.isConnected();
    }
}
