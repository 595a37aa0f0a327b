/*
 * Robolectric tests for the order sound and the order notification, both triggered through calls
 * on AppStart.service(). A SoundPool shadow adds every stream id passed to stop to a static list,
 * and the sound test reads the loop counts of the playbacks of R.raw.order from the activity's
 * pool. The notification test has to consume the service intent started at launch before it reads
 * the intent that sendNotify starts.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.SoundPool;
import android.os.Vibrator;

import com.lingDianSancan.ThreeFoodService.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundAndNotifyTest.StopRecordingSoundPool.class)
public class SoundAndNotifyTest {

    /** Robolectric's SoundPool, which also notes the streams stopped. */
    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Static so the test can read the stopped ids without holding the shadow instance; ids are
         * appended in call order.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            // Only records the id and does not call the parent's stop.
            stopped.add(streamId);
        }
    }

    @Test
    public void orderSoundLoopsUntilStoppedOrPlaysTheGivenTimes() {
        MainActivity main = AppStart.launch().get();
        // The pool is read from the private field by reflection because shadowOf needs the
        // activity's own instance.
        SoundPool pool = ReflectionHelpers.getField(main, "soundPool");
        AppStart.service().playSound();
        AppStart.service().stopSound();
        // A count of 3 asks for three plays, and a count of 0 is checked below to behave like the
        // looping no-argument call.
        AppStart.service().playSound("", 3);
        AppStart.service().playSound("", 0);
        // Runs the work queued on the main looper so the playbacks exist before they are read.
        ShadowLooper.idleMainLooper();
        List<ShadowSoundPool.Playback> plays = shadowOf(pool).getResourcePlaybacks(R.raw.order);
        // Four calls give three playbacks, because stopSound starts nothing.
        assertEquals(3, plays.size());
        assertEquals(-1, plays.get(0).loop);
        assertEquals(1, (int) StopRecordingSoundPool.stopped.get(1)); // the stream that playSound() started
        // SoundPool's loop counts repeats after the first play, so 3 plays become loop 2.
        assertEquals(2, plays.get(1).loop);
        assertEquals(-1, plays.get(2).loop);
    }

    @Test
    public void notifyShowsThePagesTextUntilCancelled() {
        MainActivity main = AppStart.launch().get();
        // Drops the intent from launch so the next read returns the one that sendNotify starts.
        shadowOf(main).getNextStartedService(); // started with the app
        AppStart.service().sendNotify("新订单", "桌号3 两份", "", 500, true);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is only posted once Notifiservice is created from that intent and
        // receives a start command.
        Robolectric.buildService(Notifiservice.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新订单", shadowOf(shown).getContentTitle());
        assertEquals("桌号3 两份", shadowOf(shown).getContentText());
        assertTrue((shown.flags & Notification.FLAG_INSISTENT) != 0);
        // The vibrator ran for the 500 ms passed to sendNotify.
        assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());


        AppStart.service().cancelNotify();
        ShadowLooper.idleMainLooper();
        // cancelNotify leaves no notification in the manager.
        assertEquals(0, shadowOf(nm).size());
    }
}
