/*
 * Robolectric tests of MainActivity's visible behaviour. They cover startup and teardown, load
 * failures and the retry path through StartActivity, offline hints and their throttling, link
 * handling, the back key, page dialogs, the file chooser and small bridge calls. Each test starts
 * through AppStart.launch after moving the simulated clock a day forward. Tests call the
 * WebViewClient and WebChromeClient methods directly, then read shadows of toasts, dialogs,
 * started intents and the WebView.
 */
package com.selsaro.FoodBeverage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lingDianSancan.ThreeFoodService.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.selsaro.FoodBeverage") // the app's clock is the looper's
public class MainActivityTest {
    /**
     * The exact offline toast text, used to tell the hint apart from other toasts.
     */
    private static final String NO_NETWORK = "请连接网络，\"三餐盟主\"正常工作需要网络";
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void start() {
        ShadowSystemClock.advanceBy(Duration.ofDays(1)); // a wall clock well past zero, as on a device
        app = AppStart.launch();
        main = app.get();
        webView = MainActivity.webView;
        web = shadowOf(webView);
    }

    private void goOffline() {
        // With no active network info, the connectivity service reports the device as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The system's connectivity broadcast, some time after the last; returns how many toasts were shown. */
    private int connectivityChange(long afterMillis) {
        // Returns the running toast total, not the count from this call, so tests compare
        // successive values.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        return ShadowToast.shownToastCount();
    }

    private void setBackground(boolean background) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = main.getPackageName();
        // Cached importance puts the app in the background and foreground importance in the
        // foreground for these tests.
        info.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private void loadError() {
        // Error code -2 with the portal URL, as a failed host lookup reports it.
        web.getWebViewClient().onReceivedError(webView, -2, "host not found", "http://127.0.0.1:8080/");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startLoadsThePortalWithTheBridgeAndDestroyReleases() {
        assertEquals(main.getString(R.string.url_index), web.getLastLoadedUrl());
        // The user agent ends with a marker the page can detect.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID"));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Startup also starts Notifiservice and takes a wake lock; destroy must stop the service
        // and release the lock.
        assertEquals(Notifiservice.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());

        // The loading dialog must close once the page finishes.
        web.getWebViewClient().onPageFinished(webView, web.getLastLoadedUrl());
        assertFalse(loading.isShowing());

        app.destroy();
        assertFalse(wake.isHeld());
        assertEquals(Notifiservice.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void uncaughtErrorEndsTheApp() {
        // An exception sent through the default handler in place after launch must kill the
        // process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void firstLoadErrorReloadsWhenOnlineAndSecondOffersRetry() {
        // First failure while online: the activity reloads, and the admin URL is the last one
        // loaded.
        loadError();
        assertEquals("http://admin.portal.example/admin", web.getLastLoadedUrl());
        // Second failure: the activity finishes and starts an intent with ismainreset, which makes
        // StartActivity show its retry dialog.
        loadError();
        assertTrue(main.isFinishing());
        Intent reset = shadowOf(main).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("ismainreset", false));

        StartActivity start = Robolectric.buildActivity(StartActivity.class, reset).setup().get();
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog keeps StartActivity open until retry is pressed.
        assertFalse(start.isFinishing());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineHintIsThrottledAndRarerInTheBackground() {
        goOffline();
        // Timeline: the first offline broadcast shows the hint, and a second at the same moment is
        // suppressed. A third 3000 ms later shows it. In the background 3000 ms is not enough, but
        // ten minutes is.
        assertEquals(1, connectivityChange(0));
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
        assertEquals(1, connectivityChange(0));
        assertEquals(2, connectivityChange(3000));
        setBackground(true);
        assertEquals(2, connectivityChange(3000));
        assertEquals(3, connectivityChange(10 * 60 * 1000));
    }

    @Test
    public void offlineLinksAndLoadErrorsAreHintedAndTelOpensTheDialer() {
        // While online, portal links stay in the WebView; false means not overridden.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/order"));
        // tel: links are taken over and sent to the dialer.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Other hosts open outside the app through ACTION_VIEW.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        goOffline();
        // Offline, even portal links are blocked, and one hint is shown.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/order"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        // Three seconds on, a load error shows a second hint and leaves the index page as the last
        // URL instead of loading the admin URL.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        loadError();
        assertEquals(main.getString(R.string.url_index), web.getLastLoadedUrl());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenNeedsTwoPressesWithinTwoSeconds() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back navigates the WebView instead of counting toward exit.
        web.setCanGoBack(true);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web.getGoBackInvocations());

        // Without history, the first press only hints. A press 2001 ms later is too late and hints
        // again, and a press right after that finishes the activity.
        web.setCanGoBack(false);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        ShadowSystemClock.advanceBy(Duration.ofMillis(2001));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pageAlertAndConfirmShowAsNativeDialogs() {
        boolean[] confirmed = new boolean[1];
        // The JsResult lambda records whether the alert was confirmed.
        web.getWebChromeClient().onJsAlert(webView, "", "已接单", new JsResult(r -> confirmed[0] = r.getResult()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Alerts use the app name as title and the app icon.
        assertEquals("三餐盟主", shadowOf(alert).getTitle());
        assertEquals("已接单", shadowOf(alert).getMessage());
        assertEquals(R.drawable.sancan, shadowOf(alert).getIconId());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(r -> { });
        web.getWebChromeClient().onJsConfirm(webView, "", "取消订单？", confirm);
        // The neutral button of a confirm cancels its result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void fileInputGetsTheChosenFileOrNothing() {
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        Uri file = Uri.parse("content://media/1");
        // The chooser opens for a result, which must be passed back to the page's callback.
        web.getWebChromeClient().onShowFileChooser(webView, page, null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A chosen file reaches the page as a one-element array.
        shadowOf(main).receiveResult(picker, MainActivity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        web.getWebChromeClient().onShowFileChooser(webView, page, null);
        // A cancelled pick hands the page null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void smallBridgeCalls() {
        MainActivity.WebAppInterface service = AppStart.service();
        service.showToast("已出餐");
        assertEquals("已出餐", ShadowToast.getTextOfLatestToast());
        // Copying puts the text on the clipboard and confirms with a toast.
        service.cutText("A1B2");
        assertEquals("A1B2", ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // isBGRun follows the process importance set just before it.
        setBackground(false);
        assertFalse(service.isBGRun());
        setBackground(true);
        assertTrue(service.isBGRun());
    }
}
