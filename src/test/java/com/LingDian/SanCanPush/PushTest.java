/*
 * Robolectric tests that start an embedded Moquette broker at the host and port of push_server,
 * plus a separate publishing client. They check which payloads reach the page. The broker and the
 * app's client run on real threads while the main looper is simulated, so the helpers poll.
 * pageGets drains the looper and records the page's last URL after each task. deliver republishes
 * until the expected call appears. Payloads starting with x must never arrive.
 */
package com.LingDian.SanCanPush;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lingDianSancan.ThreeFoodService.R;
import com.selsaro.FoodBeverage.AppStart;
import com.selsaro.FoodBeverage.MainActivity;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Server broker = new Server();
    private final List<String> pageCalls = new ArrayList<>();
    private MqttClient publisher;

    /** The push server that the app's setting names, on this machine. */
    private void startBroker() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.push_server);
        Properties config = new Properties();
        // Parsed from the push_server URI, so the app reaches this broker with its own setting.
        config.setProperty(BrokerConstants.HOST_PROPERTY_NAME, URI.create(server).getHost());
        config.setProperty(BrokerConstants.PORT_PROPERTY_NAME, "" + URI.create(server).getPort());
        // Broker persistence is off, so each test starts with no stored sessions or subscriptions.
        config.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        broker.startServer(config);
        publisher = new MqttClient(server, "kitchen", new MemoryPersistence());
        publisher.connect();
    }

    @After
    public void stopBroker() throws Exception {
        // Skipped when the test failed before startBroker connected the publisher.
        if (publisher != null) {
            publisher.disconnect();
            broker.stopServer();
        }
    }

    private boolean pageGets(String text) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to ten rounds of 20 ms of real sleep plus 500 ms of simulated time. The sleep lets
        // client threads hand messages over; the clock advance brings delayed retries due.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            ShadowSystemClock.advanceBy(Duration.ofMillis(500)); // the push's reconnect delay passes too
            while (!main.isIdle()) {
                main.runOneTask();
                // Read after each task so a call is recorded before a later task loads another
                // URL.
                pageCalls.add(shadowOf(MainActivity.webView).getLastLoadedUrl());
            }
            if (pageCalls.contains("javascript:handlePushNotify('" + text + "')")) {
                return true;
            }
        }
        return false;
    }

    private void publish(String topic, String text) throws Exception {
        // QoS 1 and not retained, so only clients subscribed at publish time receive it.
        publisher.publish(topic, text.getBytes("UTF-8"), 1, false);
    }

    /** Publishes until the page is handed the message, as once subscribed it must be. */
    private void deliver(String topic, String text) throws Exception {
        // Polls before each publish, so a delivered message is not sent again. A publish made
        // before the subscription takes effect is lost and repeated, up to 100 times.
        for (int i = 0; i < 100 && !pageGets(text); i++) {
            publish(topic, text);
        }
        assertTrue(text, pageCalls.contains("javascript:handlePushNotify('" + text + "')"));
    }

    @Test
    public void addingKeepsTopicsReplacingAndUnsubscribingDropThem() throws Exception {
        startBroker();
        AppStart.launch();
        MainActivity.WebAppInterface service = AppStart.service();
        // Replace with {a}, then add b: both topics must receive.
        service.subscribeTopics(new String[]{"a"}, false);
        service.subscribeTopics(new String[]{"b"}, true);
        deliver("a", "m1");
        deliver("b", "m2");

        service.subscribeTopics(new String[]{"c"}, false);
        deliver("c", "m3"); // the broker has taken the change
        // Sent while c is proven subscribed; the later m4 delivery gives them time to arrive if a
        // or b were still held.
        publish("a", "x1");
        publish("b", "x2");
        deliver("c", "m4");

        // Adding d after the unsubscribe must not bring c back.
        service.unsubscribeTopics(new String[]{"c"});
        service.subscribeTopics(new String[]{"d"}, true);
        deliver("d", "m5");
        publish("c", "x3");
        deliver("d", "m6");
        // Any x payload that reached the page would show as a quoted 'x in the recorded calls.
        assertFalse(pageCalls.toString(), pageCalls.toString().contains("'x"));
    }

    @Test
    public void messageOnATopicSubscribedBeforeTheServerIsUpReachesThePage() throws Exception {
        AppStart.launch();
        // No broker is listening yet. The topic is only recorded, and connect fails and is retried
        // on the simulated clock. connectComplete must subscribe the topic once the broker starts.
        AppStart.service().subscribeTopics(new String[]{"shop1"}, false);
        startBroker();
        deliver("shop1", "order1");
    }
}
