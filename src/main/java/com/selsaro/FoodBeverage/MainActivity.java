/*
 * Hosts a WebView that loads the page named by url_index and connects it to native features:
 * printing through LingDianPrint, push topics through ThreeFoodPush, an order sound, notifications
 * through Notifiservice, and the clipboard. Page scripts call the WebAppInterface exposed as
 * "service". Most of its methods post numbered messages to the static handler, which does the work
 * on the main thread. The WebView clients post load-state and no-network codes to the same
 * handler, and a connectivity receiver keeps haveNet current. Native code answers the page by
 * loading javascript: URLs through the static webView, with each argument passed through
 * escapeJsString. onCreate takes wake and Wi-Fi locks and starts services, and onDestroy releases
 * and stops them.
 */
package com.selsaro.FoodBeverage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.LingDian.SanCanPush.ThreeFoodPush;
import com.lingDianSancan.ThreeFoodService.R;
import com.selsaro.btprint.ErWeiMaHelper;
import com.selsaro.btprint.LingDianPrint;

import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
    /**
     * Not reference counted, so the single release in releaseWakeLock frees it however many times
     * acquire ran.
     */
    private PowerManager.WakeLock wakeLock = null; // 设备锁屏唤醒
    private WifiManager.WifiLock wifiLock = null; // 锁WIFI始终保持运行
    private NetChangeReceiver receiver = null; // 网络变化广播接收器
    /**
     * Written only by NetChangeReceiver and read in shouldInterceptRequest. It starts true, so
     * requests made before the first broadcast are treated as online.
     */
    private boolean haveNet = true; // 是否有网络
    /**
     * hintNotNetworkTime drops every hint within 3 seconds of the last one. hintBGNotNetworkTime
     * lets a hint through in the background at most once per ten minutes.
     */
    private long hintNotNetworkTime = 0l, hintBGNotNetworkTime = 0l; // 提示无网络时间
    private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";
    private ThreeFoodPush mThreeFoodPush;
    private LingDianPrint mLingDianPrint;
    /**
     * Static so that the static sendPrintResult and callBackJs can reach the page. It is replaced
     * in each initView and destroyed in onDestroy.
     */
    public static WebView webView;
    /**
     * Regular expressions matched against the lower-cased URL of each finished page; any match
     * wipes the back history. When null, the check is skipped.
     */
    private String[] clearHisUrls;
    private SoundPool soundPool = null;
    /**
     * Id of the current playback. It is stopped before each new play, so only one order sound runs
     * at a time.
     */
    private int streamId = 0;
    private int soundId = 0;
    private ClipboardManager  cmb;// 剪贴板对象
    /**
     * Of these codes, the handler acts only on LOAD_ERROR; LOAD_ING and LOAD_COMPLETE fall to its
     * default branch.
     */
    static final int LOAD_ING = 0x63;// 加载进行中
    static final int LOAD_COMPLETE = 0x64;// 加载完成
    static final int LOAD_ERROR = 0x65;// 加载失败
    static final int LOAD_REWORK = 0x66;// 加载重新刷新
    private static final String netDisconnectHint = "请连接网络，\"三餐盟主\"正常工作需要网络";
    /**
     * Time of the last back press that showed the exit hint.
     */
    private long exitTime = 0l;
    /**
     * Set by the first onReceivedError, so the first failure gets one reload and later failures go
     * to the 404 restart path.
     */
    private boolean error = false;
    /**
     * Loading dialog shown in initView and dismissed when a page finishes, on an error, or by
     * message 20.
     */
    private Dialog mdialog;

    private static Context mContext;
    /**
     * Static and created on the main thread in registerHandler, so every case runs on the UI
     * thread. onDestroy sets it to null.
     */
    private static Handler handler;

    /**
     * initView has to run before setWebView, because it fills in the webView field that setWebView
     * configures.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_san_can);
        initView();
        try {
            setWebView();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        registerHandler();
        registerNetChangeReceiver();

        // Replaces the default handler for every thread in the process. The toast runs on a new
        // thread with its own Looper, because the failing thread may be the main thread and can no
        // longer loop. After a 2 second sleep that gives the toast time to appear, the process is
        // killed.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.d("" + ex.toString());
                new Thread() {
                    public void run() {
                        Looper.prepare();
                        Toast.makeText(getApplicationContext(), "很抱歉，程序出现异常，即将退出。请稍后重新打开应用 ", Toast.LENGTH_LONG).show();
                        Looper.loop();
                    }

                }.start();
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        // Creates the instance that onPageFinished later fetches with getInstance() to sync
        // cookies.
        CookieSyncManager.createInstance(this);
        acquireWakeLock();
        acquireWifiLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("NewApi")
    private void goToSet() {

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.BASE) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            startActivity(intent);
        }

    }

    /**
     * Creates the lock only when none exists, so a repeat call neither makes a second lock nor
     * acquires it again. The lock is tagged with the class's canonical name.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            if (null != wakeLock) {
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

    /**
     * Pending file-chooser callback; only one is held at a time. onActivityResult delivers it and
     * then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;// 表单的数据信息
    public final static int FILECHOOSER_RESULTCODE = 5173;// 表单的结果回调

    /**
     * Requests with other codes are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            // A cancelled pick, or a result with no intent, delivers null, which tells the WebView
            // nothing was chosen. Clearing the field afterwards stops a second delivery.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    /**
     * Returning false lets Handler.handleMessage also run after the callback.
     */
    private void registerHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 20:
                        mdialog.dismiss();
                        break;
                    case 2015:
                        notNetworkHint();
                        break;
                    case LOAD_ERROR:
                        // With no network, a reload would fail the same way, so only the hint is
                        // shown. error is already true whenever this code is posted. Clearing
                        // history keeps back navigation from returning to the failed page.
                        if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
                            notNetworkHint();
                        } else {
                            if (error) {
                                webView.clearHistory();
                                webView.loadUrl("http://admin.portal.example/admin");
                            }
                        }
                        break;
                    case 404:
                        myDialogShow();
                        break;
                    case 2007:
                        soundPool.stop(streamId);
                        // The arguments are left and right volume 1, priority 1, loop count
                        // msg.arg1 and rate 1. A loop count of -1 repeats until 2018 stops it. A
                        // count of 2 plays three times in all.
                        streamId = soundPool.play(soundId, 1, 1, 1, msg.arg1, 1);
                        break;
                    case 2018:
                        soundPool.stop(streamId);
                        break;
                    case 2004:
                        // Forwards the Bundle built in sendNotify (title, content, vibrateTime,
                        // needSustained) to Notifiservice as intent extras.
                        startService(new Intent(MainActivity.this, Notifiservice.class).putExtras(msg.getData()));
                        break;
                    case 2017:
                        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Notifiservice.NOTIFY_ID);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }


    /**
     * Calls less than 3000 ms apart (difference not above 2999) are dropped entirely. Past that
     * gap, a foreground activity always shows the toast. In the background it shows only when ten
     * minutes have passed since hintBGNotNetworkTime. Example: a background call 5 minutes after
     * the last window stays silent but still moves hintNotNetworkTime forward.
     */
    private void notNetworkHint() {
        long curTime = System.currentTimeMillis();
        if ((curTime - hintNotNetworkTime) > 2999) {
            boolean hint = false; // 是否提示
            if (!isBackground()) {
                hint = true;
            }
            if ((curTime - hintBGNotNetworkTime) > 10 * 60 * 1000) {
                hint = true;
                hintBGNotNetworkTime = curTime;
            }
            hintNotNetworkTime = curTime;
            if (hint) {
                Toast.makeText(MainActivity.this, netDisconnectHint,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * SoundPool.load is asynchronous, so a play request that arrives before loading finishes may
     * not sound. The loading dialog shown here stays up until a page finishes or fails.
     */
    private void initView() {
        Intent intent = new Intent(this, Notifiservice.class);
        startService(intent);
        mContext = this;
        cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mThreeFoodPush = new ThreeFoodPush(getApplicationContext());
        mThreeFoodPush.startPush();
        mLingDianPrint = new LingDianPrint(this);
        mLingDianPrint.printInit();
        soundPool = new SoundPool.Builder().build();
        soundId = soundPool.load(this, R.raw.order, 1);
        mdialog = new Dialog(this, R.style.mydialog);
        mdialog.setContentView(R.layout.mydialog);
        mdialog.show();
        webView = findViewById(R.id.sancanweb);
    }

    /**
     * A view-wide setup that runs once. The user agent gets " /APPBT_ANDROID" appended, so
     * requests from this view carry a marker that a page or server can check.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void setWebView() throws PackageManager.NameNotFoundException {
        webView.setFadingEdgeLength(0);
        WebSettings wbs = webView.getSettings();
        wbs.setJavaScriptEnabled(true);
        wbs.setJavaScriptCanOpenWindowsAutomatically(true);
        wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wbs.setAppCacheEnabled(true);
        wbs.setAllowFileAccess(true);
        wbs.setDomStorageEnabled(true);
        wbs.setGeolocationEnabled(true);
        wbs.setDefaultTextEncodingName("UTF-8");
        wbs.setSaveFormData(false);
        String ua = wbs.getUserAgentString(); // 获取Api WebView 默认的UA
        String newUA = ua + " /APPBT_ANDROID"; // 在原UA的基础上，加上自己的标识。
        wbs.setUserAgentString(newUA);// 最后直接设置回webview
        wbs.setSupportZoom(false);
        wbs.setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Every @JavascriptInterface method of WebAppInterface becomes callable as window.service
        // by any page loaded in this view. shouldOverrideUrlLoading opens other hosts outside the
        // view.
        webView.addJavascriptInterface(new WebAppInterface(this), "service");
        webView.loadUrl((String) getResources().getText(R.string.url_index));

        String r = getResources().getString(R.string.app_name);
        // If this lookup of the app's own package throws, the exception propagates to onCreate.
        // The page then keeps loading, but the chrome and view clients set below are never
        // installed.
        String versionName = getPackageManager().getPackageInfo(
                getPackageName(), 0).versionName;
        webView.setWebChromeClient(new WebChromeClient() {
            public void onReceivedTitle(WebView view, String title) {
                Log.d("title " + title);
                super.onReceivedTitle(view, title);
            }

            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            // These openFileChooser overloads carry no @Override. The one-argument and
            // two-argument forms funnel into the three-argument form, which stores the callback
            // and starts the picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, null, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg, acceptType, null);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType(acceptType == null ? "*/*" : acceptType);
                // The picked item comes back in onActivityResult under FILECHOOSER_RESULTCODE.
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                openFileChooser(new ValueCallback<Uri>() {
                    public void onReceiveValue(Uri value) {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
                    }
                });
                // Returning true tells the WebView that filePathCallback will be called later.
                return true;
            }

            public ValueCallback<Uri> getValueCallback() {
                return mUploadMessage;
            }

            // The page's script waits until JsResult is confirmed or cancelled, so both the button
            // and the cancel listener (back key or touch outside) resolve it. Returning true
            // suppresses the WebView's own alert.
            @SuppressLint("NewApi")
            public boolean onJsAlert(WebView view, String url,
                                     String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("三餐盟主")
                        .setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                        dialog.dismiss();
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.sancan);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            // In the page, the positive button makes confirm() return true; the neutral button or
            // a cancel makes it return false.
            @SuppressLint("NewApi")
            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("三餐盟主")
                        .setMessage(message)
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                        dialog.dismiss();
                                    }
                                })
                        .setNeutralButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                        dialog.dismiss();
                                    }
                                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                builder.setIcon(R.drawable.sancan);
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (!haveNet) {
                    handler.sendEmptyMessage(2015);
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handler.sendEmptyMessage(LOAD_ING);
            }

            // Returns true when the app took the URL itself and false when the WebView should load
            // it. tel: URLs open the dialer. When offline, navigation is blocked and a hint is
            // posted. A host that differs from both the url_index host and the current page's host
            // opens in an external app. Same-host URLs, and URLs with no host, load in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean b = true;
                String host = Uri.parse(url).getHost();
                if (url.startsWith("tel:")) { // tel:
                    try { // 这里捕获1个bug，如果tel:xxx无效或未安装电话app，将抛ActivityNotFoundException
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // ignore
                    }
                } else if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
                    handler.sendEmptyMessage(2015);
                } else if (host != null && !host.equals(Uri.parse(getString(R.string.url_index)).getHost())
                        && !host.equals(Uri.parse("" + view.getUrl()).getHost())) { // 其他网站用浏览器打开，不给它 service 接口
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        // ignore
                    }
                } else {
                    b = false;
                }
                return b;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Pushes the cookies collected for this page to persistent storage.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
                handler.sendEmptyMessage(LOAD_COMPLETE);
                if (null != clearHisUrls) {
                    for (String hisUrl : clearHisUrls) {
                        // matches requires the whole lower-cased URL to fit the pattern, not just
                        // a part of it.
                        if (url.toLowerCase().matches(hisUrl)) {
                            webView.clearHistory();
                            break;
                        }
                    }
                }
                mdialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The first error posts LOAD_ERROR for one reload, and later errors post 404 to
                // restart the activity. stopLoading and clearView clear the failed page from the
                // view before either path runs.
                if (!error) {
                    error = true;
                    // 如果第一次加载网页出现错误，则尝试重新加载一次
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(LOAD_ERROR);
                } else {
                    view.stopLoading();
                    view.clearView();
                    handler.sendEmptyMessage(404);
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
                mdialog.dismiss();
            }
        });
    }

    /***
     * 底层代码出现错误时重置activity
     */
    private void myDialogShow() {
        // Hands control to StartActivity with ismainreset set to true. finish then leads to
        // onDestroy, which releases the locks, receiver and services.
        Intent intent = new Intent(MainActivity.this, StartActivity.class);
        intent.putExtra("ismainreset", true);
        startActivity(intent);
        this.finish();
    }

    /**
     * 配置改变时调用，特别是屏幕方向的改变
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 监听物理键按下事件
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. With no history, a first press shows the exit
        // hint. Example: a press at 5000 ms after one at 3500 ms is within 2000 ms, so the
        // activity finishes. Other keys go straight to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                return true;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 注册网络变化的监听
     */
    private void registerNetChangeReceiver() {
        // The null check stops a second registration of the same receiver.
        if (null == receiver) {
            receiver = new NetChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(netAction);
            registerReceiver(receiver, filter);
        }
    }

    /**
     * 网络变化广播接收器
     *
     */
    private class NetChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the loss of network is announced. The null check covers broadcasts that arrive
            // after onDestroy has set handler to null.
            if (intent.getAction().equals(netAction)) {
                if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
                    haveNet = false;
                    if (null != handler) {
                        handler.sendEmptyMessage(2015);
                    }
                } else {
                    haveNet = true;
                }
            }
        }
    }

    /**
     * 取消网络变化的监听
     */
    private void unregisterNetChangeReceiver() {
        // The null check makes a repeated call harmless, as happens in onDestroy.
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * 是否在后台应用
     *
     * @return true 在后台
     */
    public boolean isBackground() {
        // Scans the running processes for this package's name; one whose importance is not
        // IMPORTANCE_FOREGROUND means background. If no entry matches, the result is false. Any
        // exception, including a null process list, counts as background.
        boolean res;
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
            res = false;
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(getPackageName())) {
                    if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND != appProcess.importance) {
                        res = true;
                    }
                }
            }
        } catch (Exception e) {
            res = true;
        }
        return res;
    }

    /**
     * 释放wake
     */
    private void releaseWakeLock() {
        // The reference is cleared only after a successful release.
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 设备锁wifi
     */
    private void acquireWifiLock() {
        // Called once from onCreate. If Wi-Fi is not available then, the lock is still created but
        // stays unheld.
        if (null == wifiLock) {
            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(this.getClass().getCanonicalName() + "wifiLock");
            if (null != wifiLock) {
                wifiLock.setReferenceCounted(false);
            }
        }
        if (isConnectWifi() && null != wifiLock && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * True only when Wi-Fi NetworkInfo exists and reports isAvailable; false when the device gives
     * no Wi-Fi info.
     */
    private boolean isConnectWifi() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWiFiNetworkInfo != null) {
            return mWiFiNetworkInfo.isAvailable();
        }
        return false;
    }

    /**
     * 释放wifi锁
     */
    private void releaseWifiLock() {
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped before the WebView is destroyed, so no queued case touches
        // a dead view. The handler is set to null later, after the printer and push are shut down.
        handler.removeCallbacksAndMessages(null);
        webView.removeAllViews();
        webView.destroy();
        unregisterNetChangeReceiver();
        handler.removeCallbacksAndMessages(null);
        unregisterNetChangeReceiver();
        mLingDianPrint.printUninit();
        mThreeFoodPush.stopPush();
        handler = null;
        releaseWakeLock();
        releaseWifiLock();
        // Stops the service started at the top of initView.
        stopService(new Intent(this, Notifiservice.class));
        super.onDestroy();
    }

    /**
     * Static order id shared between the print bridge calls and sendPrintResult. A new print
     * request overwrites the previous id.
     */
    public static String orderId;

    public static void sendPrintResult(boolean isPrint) {
        // %b renders the flag as true or false. A null orderId reaches the page as the text
        // "null", because escapeJsString uses String.valueOf. loadUrl must be called on the main
        // thread.
        String jsScript = String.format("javascript:getPrintInfo('%s','%b')", escapeJsString(orderId), isPrint);
        webView.loadUrl(jsScript);
    }


    /**
     * Bridge methods run on a WebView thread rather than the main thread, so UI and printer work
     * is moved there with runOnUiThread or a handler message.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void printText(String str, String id) {
            // A null str is ignored. orderId is set on the UI thread right before sending, so the
            // later print result reports this order.
            if (null != str) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        orderId = id;
                        mLingDianPrint.sendPrintData(str);
                    }
                });
            }
        }

        @JavascriptInterface
        public void printQRcord(String id, String order) {
            // Unlike printText, this builds the image from id and sends it directly on the bridge
            // thread.
            orderId = order;
            Bitmap mBitmap = ErWeiMaHelper.createImage(id);
            mLingDianPrint.sendMessage(mBitmap);
        }

        @JavascriptInterface
        public void startBa() {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    mLingDianPrint.startBTPrinterActivity();
                }
            });
        }


        @JavascriptInterface
        public void playSound() {
            Log.d("playSound()");
            playSound(null, -1);
        }

        @JavascriptInterface
        public void playSound(String soundUrl, int times) {
            Log.d("playSound(arg1,arg2)");
            Message msg = Message.obtain();
            msg.what = 2007;
            // times 0 or below becomes loop count -1 (endless); otherwise one play plus times - 1
            // repeats. Example: times 3 gives arg1 2.
            if (times <= 0) {
                msg.arg1 = -1;
            } else {
                msg.arg1 = times - 1;
            }
            msg.arg2 = 5;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void stopSound() {
            handler.sendEmptyMessage(2018);
        }

        @JavascriptInterface
        public void sendNotify(String PMessageTitle,
                               String PMessageContent, String PSoundUrl, long PVibrateTime, boolean PNeedSustained) {
            Message msg = Message.obtain();
            msg.what = 2004;
            Bundle data = new Bundle();
            data.putString("title", PMessageTitle);
            data.putString("content", PMessageContent);
            data.putLong("vibrateTime", PVibrateTime);
            data.putBoolean("needSustained", PNeedSustained);
            msg.setData(data);
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void cancelNotify() {
            handler.sendEmptyMessage(2017);
        }

        @JavascriptInterface
        public boolean isBGRun() {
            return isBackground();
        }

        @JavascriptInterface
        public void unsubscribeTopics(String[] topics) {
            mThreeFoodPush.unsubscribeTopics(topics);
        }

        @JavascriptInterface
        public void subscribeTopics(String[] topics, boolean isSubAdd) {
            mThreeFoodPush.subscribeTopics(topics, isSubAdd);
        }


        @JavascriptInterface
        public void cutText(String jihuoma) {
            cmb.setText(jihuoma);
            // The toast appears only if the clipboard holds text after the set.
            if (cmb.hasText()) {
                Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
            }
        }

    }

    public static void callBackJs(String number) {
        // Calls the page's handlePushNotify with the escaped value. This needs an existing webView
        // and the main thread.
        String jsScript = String.format("javascript:handlePushNotify('%s')", escapeJsString(number));
        webView.loadUrl(jsScript);
    }

    /**
     * 将文本转为可放入单引号JS字符串中的形式
     */
    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
