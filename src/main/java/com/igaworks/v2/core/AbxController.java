/*
 * Central singleton holding the runtime state of an event-tracking library: the forget-me consent
 * flags, install and session info, the user profile, and two worker threads (a log thread for
 * database and scheduling work, an HTTP thread for network calls). initContext must run first to
 * set the application context and open the database. initialize then checks the keys and posts the
 * remaining setup to the log thread, which loads stored values and creates the uploader. logEvent
 * inserts each event into the database, trims old rows and calls uploadEvents at once or after a
 * delay through scheduleUpdate; uploads are read in batches, sent on the HTTP thread and deleted
 * on the log thread after success. A batch task on the log thread reposts itself every 60 seconds
 * to detect a change of day, emit a daily first open event and run app scanning, while the
 * validation helpers cap key length, value length and key counts.
 */
package com.igaworks.v2.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.igaworks.v2.core.event.EventDispatcher;
import com.igaworks.v2.core.event.model.Event;
import com.igaworks.v2.core.event.model.SystemEvent;
import com.igaworks.v2.core.internal.model.AbxEvent;
import com.igaworks.v2.core.internal.network.HttpClient;
import com.igaworks.v2.core.internal.network.HttpRequest;
import com.igaworks.v2.core.internal.network.ServerSyncTask;
import com.igaworks.v2.core.internal.network.TaskThread;
import com.igaworks.v2.core.util.common.AbxConstants;
import com.igaworks.v2.core.util.common.AbxLog;
import com.igaworks.v2.core.util.common.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide flags live in static fields, while the remaining state belongs to the one instance
 * returned by getInstance; fields are read and written from the caller's thread, the log thread
 * and the HTTP thread.
 */
public class AbxController {
    //프로젝트 내의 현재 프로세스의 상태를 저잘할 필요가 있는 경우 여기에. 처리 순서를 보장해야 하는 프로세스는 ThreadSafe 하게 작성해서 이 클래스에서 관리할 것
    public static String appKey;
    /**
     * Only assigned when initialize receives a secret of exactly 22 characters; any other length
     * stores an empty string instead.
     */
    public static String secretKey;
    /**
     * Set to true during initialization when the debug key check passes and the log level is
     * VERBOSE, at the same time the uploader is created with its QA flag set.
     */
    public static Boolean qaServerEnabled = false;
    /**
     * Turned on during initialization whenever the configured log level is VERBOSE.
     */
    public static Boolean prettyJsonLog = false;

    /**
     * Written only through setSdkEnabled in this class.
     */
    public static boolean sdkEnabled = true;

    /**
     * Incremented by batchTask once per minute while state is NOT_YET_2; only counts 1 to 3 are
     * logged, but the task keeps rescheduling past that.
     */
    public static int retryCount = 0;

    /**
     * Null means "not read yet"; isGdprForgetMe loads it from the stored "GdprForgetMe" property,
     * caches it here, and substitutes true when the read times out or is interrupted.
     */
    public static Boolean gdprForgetMe = null;
    /**
     * Same caching scheme as gdprForgetMe, loaded from the "GdprForgetMeSererSync" property by
     * isGdprForgetMeSync.
     */
    public static Boolean gdprForgetMeSync = null;

    public static boolean debugMode = false;

    /**
     * NOT_YET makes batchTask stop rescheduling itself, NOT_YET_2 makes it retry each minute, and
     * any other value lets it do the daily work; initialize sets FINISH on success and ERROR on
     * bad keys or a failed setup.
     */
    public static ProcessState state = ProcessState.NOT_YET;

    /**
     * Whether the daily first open event is due to be sent.
     */
    public static Boolean dailyFirstOpenSent;

    public static String deviceId;
    /**
     * When true, isPaused reports true and uploadEvents returns without doing anything.
     */
    public static boolean paused;
    /**
     * When true, batchTask cancels itself and syncServer skips the settings request.
     */
    public static boolean allStopped;

    /**
     * batchTask only emits the daily first open event while this is true.
     */
    public boolean firstOpenReady = false;
    public boolean sessionActive = false;
    /**
     * Set only at the very end of a successful setup on the log thread; stopSessionThread clears
     * it, and a later initialize repeats the full setup only while it is false.
     */
    public boolean initialized = false;

    /**
     * syncUserProfile starts a server sync only when this flips from false to true, so a second
     * sync cannot start until it has been reset to false.
     */
    public AtomicBoolean profileSyncing = new AtomicBoolean(false);

    /**
     * Loaded with Boolean.valueOf from the stored "push_enable" string, so a missing or
     * unrecognised value yields false.
     */
    public boolean pushEnabled = true;

    /**
     * Loaded from "registration_id" during initialization and updated by setRegistrationId.
     */
    public String registrationId;
    /**
     * Loaded from "customDeviceId" during initialization and written on the log thread by
     * setCustomDeviceId.
     */
    public String customDeviceId;

    public String advertisingId;
    public String userIdHash;
    public String userId;
    /**
     * Last profile state recorded under "abx:userProfile:serverReflection"; a profile sync is only
     * started when userProfile differs from it.
     */
    public JSONObject serverReflection;

    /**
     * In logEvent, events from the "abx" group whose name is in this list are sent after a delay
     * instead of immediately, but only while standardEventOnly is false.
     */
    private static final List<String> standardEventNames = Arrays.asList("view_home", "category_view", "product_view", "add_to_wishlist", "add_to_cart", "review_order", "search", "share");


    /**
     * Created during initialization; uploadEvents reads its firstOpen flag, so uploads depend on
     * initialize having completed.
     */
    private InstallInfo installInfo;

    /**
     * Receives every event passed to addEventProcessor and forwards it to the processors
     * registered in the constructor.
     */
    private EventDispatcher eventProcessors;
    private InAppEventProcessor inAppProcessor;
    private CacheProcessor cacheProcessor;
    private Context appContext;

    private AbxDatabase database;

    private EventUploader uploader;
    public DeviceInfo deviceInfo;
    private static AbxController instance;
    /**
     * Holds at most 100 keys through updateUserProperties and is persisted as a JSON string under
     * "abx:userProfile".
     */
    private JSONObject userProfile;
    private String deeplinkId;
    private String firstOpenId;
    /**
     * Day of the last batch run as a "yyyyMMdd" string; an empty value means no day has been
     * recorded yet and the next batch stores today.
     */
    private String previousDailyDate = "";
    private AdBrixRm.DeferredDeeplinkListener deferredDeeplinkListener;

    /**
     * 썸네일된 유저 프로파일의 식별자.
     */
    private String userSnapshotId;

    //로컬 이벤트 캐쉬 용 로그 스레드.
    private TaskThread logThread;

    //통신 로직을 별도로 진행하기 위한 스레드.
    private TaskThread httpThread;

    /**
     * Holds the id, group and name of the previous event as loaded from the database during
     * initialization.
     */
    private PreviousEvent preEvent;

    /**
     * Starts both worker threads before anything can post to them, registers the in-app processor,
     * and schedules the first batch run.
     */
    protected AbxController() {
        this.logThread = new TaskThread("AbxLogThread");
        this.httpThread = new TaskThread("AbxHttpThread");
        logThread.start();
        httpThread.start();
        this.eventProcessors = new EventDispatcher();

        this.inAppProcessor = new InAppEventProcessor();
        // The same processor object is registered under three listener roles, so dispatched events
        // reach it through each interface it implements.
        this.eventProcessors.register("InAppEventProcessor", (EventDispatcher.InAppEventListener) inAppProcessor);
        this.eventProcessors.register("InAppEventProcessor", (EventDispatcher.InAppEventObserver) inAppProcessor);
        this.eventProcessors.register("AbxCommonEventProcessor", (EventDispatcher.CommonEventListener) inAppProcessor);

        this.cacheProcessor = CacheProcessor.getInstance();

        // The first batch run happens 60000 ms after construction; from then on batchTask reposts
        // itself for as long as it does not cancel.
        this.logThread.postDelayed(this.batchTask, 60000);
    }

    /**
     * Synchronized on the controller; deeplinkId is also loaded from "last_deeplink_id" during
     * initialization.
     */
    public synchronized String getDeeplinkId() {
        return deeplinkId;
    }

    public synchronized void setDeeplinkId(String deeplinkId) {
        this.deeplinkId = deeplinkId;
    }

    /**
     * Synchronized on the controller; during initialization firstOpenId is loaded from
     * "last_firstopen_id".
     */
    public synchronized void setFirstOpenId(String firstOpenId) {
        this.firstOpenId = firstOpenId;
    }

    public synchronized String getFirstOpenId() {
        return this.firstOpenId;
    }

    /**
     * Returns the live profile object, which updateUserProperties changes on the log thread; it is
     * null before initialization loads it.
     */
    public org.json.JSONObject getUserProfile() {
        return this.userProfile;
    }

    public String getUserSnapshotId() {
        return this.userSnapshotId;
    }

    /**
     * Before initialization this returns a new empty PreviousEvent on every call, and that object
     * is not stored.
     */
    public PreviousEvent getPreEvent() {
        return this.preEvent == null ? new PreviousEvent() : this.preEvent;
    }

    /**
     * Lazily builds the singleton under the class lock; the first call therefore also starts both
     * worker threads and schedules the batch task.
     */
    public static synchronized AbxController getInstance() {
        if (instance == null) {
            instance = new AbxController();
        }
        return instance;
    }

    /**
     * Scans only when not paused, both the user flag and the server flag allow it, and the scanner
     * reports a scan is due; when scanning is disabled it logs both flags, and when paused it does
     * nothing at all.
     */
    private void scanApplications() {
        if (!AbxController.isPaused()) {
            if (getInstance().isAppScanEnabled()) {
                if (AppScanner.isScanDue()) {
                    AppScanner.scan(this.getAppContext());
                }
            } else {
                // The default -1 means the user never set a value, which counts as off; only a
                // stored 1 counts as on.
                boolean userFlag = getInstance().getLongProperty("app_scan_on_off_user", -1) == 1;
                boolean serverFlag = !RemoteConfig.appScanServerOff;
                AbxLog.log(getAppContext(), "Adbrix_QA", "Application Scanning Failed : Server Flag = " + serverFlag, android.util.Log.VERBOSE, true);
                AbxLog.log(getAppContext(), "Adbrix_QA", "Application Scanning Failed : User flag = " + userFlag, android.util.Log.VERBOSE, true);
            }
        }
    }

    /**
     * The first call fixes the application context and opens the database, later calls keep both;
     * it returns the forget-me flag so callers such as isPausedWithContext can decide in one step.
     */
    public synchronized boolean initContext(final Context context) {
        if (appContext == null) {
            setAppContext(context);
            database = AbxDatabase.getInstance(appContext, null);
        }

        return isGdprForgetMe();
    }

    /**
     * Requires initContext to have opened the database, otherwise it throws; after the first
     * successful read the cached value is returned without touching the database again.
     */
    public synchronized boolean isGdprForgetMe() {
        if (database == null) {
            throw new RuntimeException("AbrixRm SDK hasn't initialized correctly. Check your integration code in application class.");
        } else {
            if (gdprForgetMe == null) {
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    // The property read runs on a separate thread so the caller waits at most 1.5
                    // seconds; if that thread finishes after the wait, it overwrites the fallback
                    // value with the stored one.
                    new Thread() {
                        public void run() {
                            gdprForgetMe = 1 == AbxController.getInstance().getLongProperty("GdprForgetMe", 0);
                            latch.countDown();
                        }
                    }.start();

                    // await returns after 1500 ms whether or not the reader counted down, which is
                    // why the field is checked for null right after.
                    latch.await(1500, TimeUnit.MILLISECONDS);

                    // A read that has not finished is treated as forget-me on, so the library
                    // behaves as opted out rather than collecting data.
                    if (gdprForgetMe == null) {
                        android.util.Log.w("Adbrix_QA", "There is an unexpected issue when SDK reads data from database");
                        gdprForgetMe = true;
                    }
                } catch (InterruptedException e) {
                    AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMe Error: " + e.getMessage(), android.util.Log.WARN, false);
                    gdprForgetMe = true;
                }
            }

            if (gdprForgetMe) {
                AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMe Option: " + gdprForgetMe, android.util.Log.VERBOSE, true);
            }

            AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMe stored: " + gdprForgetMe, android.util.Log.DEBUG, true);

            return gdprForgetMe;
        }
    }

    /**
     * Same timed, cached read as isGdprForgetMe, applied to the server-sync flag; it also requires
     * the database and throws without it.
     */
    public synchronized boolean isGdprForgetMeSync() {
        if (database == null) {
            throw new RuntimeException("AbrixRm SDK hasn't initialized correctly. Check your integration code in application class.");
        } else {
            if (gdprForgetMeSync == null) {
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    new Thread() {
                        public void run() {
                            gdprForgetMeSync = 1 == AbxController.getInstance().getLongProperty("GdprForgetMeSererSync", 0);
                            latch.countDown();
                        }
                    }.start();

                    latch.await(1500, TimeUnit.MILLISECONDS);

                    if (gdprForgetMeSync == null) {
                        android.util.Log.w("Adbrix_QA", "There is an unexpected issue when SDK reads data from database");
                        gdprForgetMeSync = true;
                    }
                } catch (InterruptedException e) {
                    AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMeSync Error: " + e.getMessage(), android.util.Log.WARN, false);
                    gdprForgetMeSync = true;
                }
            }

            if (gdprForgetMeSync) {
                AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMeSync Option: " + gdprForgetMeSync, android.util.Log.VERBOSE, true);
            }

            AbxLog.log(appContext, "Adbrix_QA", "isGdprForgeMeSync stored: " + gdprForgetMeSync, android.util.Log.DEBUG, false);

            return gdprForgetMeSync;
        }
    }

    /**
     * synchronized로 동시호출을 막아 두었음.
     */
    public synchronized void initialize(String appKey, String secretKey) {
        // Only the key checks run on the caller's thread; the real setup is posted to the log
        // thread, so initialization is usually not finished when this method returns.
        android.util.Log.d("Adbrix_QA", "Trying to initialize Adbrix Remastered SDK");
        android.util.Log.d("Adbrix_QA", "SDK Version :: 1.1.0.1");

        try {
            // Looks up the app's declared receivers to report which receiver class is registered;
            // a missing package is only printed.
            PackageInfo packageInfo = getInstance().getAppContext().getPackageManager().getPackageInfo(getInstance().getAppContext().getPackageName(), PackageManager.GET_RECEIVERS);
            if (packageInfo != null && packageInfo.receivers != null) {
                for (ActivityInfo receiverInfo : packageInfo.receivers) {
                    if (receiverInfo.name.equals("com.igaworks.v2.core.application.AbxReceiver")) {
                        // An outdated receiver name sets ERROR but does not stop initialization,
                        // so a later successful setup on the log thread can still set FINISH.
                        AbxController.state = ProcessState.ERROR;
                        android.util.Log.e("Adbrix_QA", "com.igaworks.v2.core.application.AbxReceiver does not used now ( >= 1.0.2.3 version ). Please use com.igaworks.v2.core.AbxReceiver instead. (integration information : https://help.sdk.example/articles/release-note-android )");
                    } else if (receiverInfo.name.equals("com.igaworks.v2.core.AbxReceiver")) {
                        android.util.Log.d("Adbrix_QA", "AbxReceiver has been registred successfully");
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }

        // An empty app key sets ERROR and throws before any key is stored.
        if (CommonUtils.isEmpty(appKey)) {
            AbxController.state = ProcessState.ERROR;
            throw new IllegalStateException("Check appKey: Can not be null or empty");
        }

        AbxController.appKey = appKey;

        // The secret must be exactly 22 characters; for example a 21-character secret sets ERROR,
        // stores an empty secret and skips all remaining setup.
        if (!CommonUtils.isEmpty(secretKey) && secretKey.length() == 22) {
            AbxController.secretKey = secretKey;

            android.util.Log.d("Adbrix_QA", "Both AppKey and SecretKey are vaild");

            //database 를 가져오는 시도가 필요함.
            database = AbxDatabase.getInstance(appContext, null);

            // Posting to the log thread orders the database reads after any earlier work queued
            // there and keeps them off the caller's thread.
            runOnLogThread(new Runnable() {
                @Override
                public void run() {
                    // Setup is skipped only when both forget-me and its server sync are set;
                    // forget-me alone still lets the SDK initialize.
                    if (isGdprForgetMe() && isGdprForgetMeSync()) {
                        AbxLog.log(appContext, "Adbrix_QA", "GDPR Option is set. so, cannot initialze SDK", android.util.Log.VERBOSE, false);
                        return;
                    }

                    // A second initialize after success only resets state to FINISH, so stored
                    // values are read once.
                    if (!initialized) {
                        try {
                            // Stored remote settings are applied first so the setup below uses
                            // them, then fresh settings are requested from the server.
                            RemoteConfig.apply(appContext);
                            syncServer();
                            //세션 생성 및 기타 이벤트 핸들링의 흐름에 필요한 각종 리소스를 데이터 베이스로부터 읽어옴.
                            installInfo = new InstallInfo();
                            preEvent = new PreviousEvent();

                            firstOpenId = database.getString("last_firstopen_id");
                            deeplinkId = database.getString("last_deeplink_id");

                            // First open is true when "isFirstOpen" is missing or 0; any other
                            // stored value means the app has opened before.
                            boolean isFirstOpen = (0 == getLongProperty("isFirstOpen", 0));
                            installInfo.firstOpen = isFirstOpen;
                            // Missing timestamps stay -1, which marks them as unknown for
                            // DeviceInfo.
                            installInfo.installBeginTimestamp = getLongProperty("InstallBeginTimestampSeconds", -1);
                            installInfo.referrerClickTimestamp = getLongProperty("ReferrerClickTimestampSeconds", -1);
                            installInfo.referrer = database.getString("abx:referrer");

                            previousDailyDate = database.getString("daily_first_open_prev_date");

                            preEvent.set(
                                    database.getString("pre_evt_id"),
                                    database.getString("pre_evt_group"),
                                    database.getString("pre_evt_name")
                            );

                            deviceInfo = new DeviceInfo(installInfo, appContext);
                            deviceInfo.initialize();

                            customDeviceId = database.getString("customDeviceId");
                            userIdHash = database.getString("user_id_hash");
                            userId = database.getString("user_id");
                            registrationId = database.getString("registration_id");
                            pushEnabled = Boolean.valueOf(database.getString("push_enable"));

                            // An empty or missing string gives an empty profile; malformed JSON
                            // throws and lands in the generic catch, which sets ERROR.
                            String userProfileStr = database.getString("abx:userProfile");
                            if (CommonUtils.isEmpty(userProfileStr)) {
                                userProfile = new JSONObject();
                            } else {
                                userProfile = new JSONObject(userProfileStr);
                            }

                            String serverReflectionStr = database.getString("abx:userProfile:serverReflection");
                            if (CommonUtils.isEmpty(serverReflectionStr)) {
                                serverReflection = new JSONObject();
                            } else {
                                serverReflection = new JSONObject(serverReflectionStr);
                            }
                            userSnapshotId = database.getString("user_snapshot_id");

                            // Only when the debug key is present and the log level is VERBOSE is
                            // the uploader created with its QA flag set.
                            if (AbxLog.hasDebugKey(getAppContext(), "19327da43293b1dce56da3a83829ccaf434bb68ef83ab61a2dca61d3bb15f2be") && AbxLog.getLogLevel(getAppContext()) == android.util.Log.VERBOSE) {
                                uploader = EventUploader.create(appContext, instance, true);
                                qaServerEnabled = true;
                                android.util.Log.d("Adbrix_QA", "END POINT is changed from ABX_LIVE_SERVER to ABX_QA_SERVER");
                            } else {
                                uploader = EventUploader.create(appContext, instance, false);
                            }

                            if (AbxLog.getLogLevel(getAppContext()) == android.util.Log.VERBOSE) {
                                prettyJsonLog = true;
                                AbxLog.log(appContext, "Adbrix_QA", "Print json prettily", android.util.Log.VERBOSE, true);
                            }

                            // A session thread is started only on first open.
                            startSessionThread(isFirstOpen);

                            // Runs after both userProfile and serverReflection are loaded, because
                            // syncUserProfile compares the two.
                            syncUserProfile();

                            AbxLog.log(appContext, "Adbrix_QA", "Finished intializing AdBrixRm SDK", android.util.Log.VERBOSE, true);

                            // FINISH is set before initialized, so a reader may briefly see FINISH
                            // while initialized is still false.
                            AbxController.state = ProcessState.FINISH;
                            initialized = true;
                            android.util.Log.d("Adbrix_QA", "Result of initializing Adbrix SDK : Success");
                        } catch (AbxDatabaseException e) {
                            // A database failure sets ERROR and stopSessionThread clears
                            // initialized, so a later initialize call repeats the whole setup.
                            AbxController.state = ProcessState.ERROR;
                            android.util.Log.e("Adbrix_QA", String.format("Failed to initializeAsync AdBrixRm SDK due to: %s", e.getMessage()));
                            stopSessionThread();
                        } catch (Exception e) {
                            AbxController.state = ProcessState.ERROR;
                            android.util.Log.e("Adbrix_QA", "Initialize SDK Exception: " + e.getMessage());
                            stopSessionThread();
                        }
                    } else {
                        // Repeated calls after success only reset the state flag to FINISH.
                        AbxController.state = ProcessState.FINISH;
                        AbxLog.log(appContext, "Adbrix_QA", "AdBrixRm SDK has initialized already", android.util.Log.VERBOSE, true);
                    }
                }
            });
        } else {
            // A secret of the wrong length leaves the SDK in ERROR with an empty secret; the
            // logged length is 0 for a null secret.
            AbxController.state = ProcessState.ERROR;
            AbxLog.log(appContext, "Adbrix_QA", "Invalid secretKey length: " + (secretKey == null ? 0 : secretKey.length()), android.util.Log.INFO, true);
            AbxController.secretKey = "";
        }
    }

    /**
     * Read by batchTask: NOT_YET stops it, NOT_YET_2 makes it retry every minute, and FINISH or
     * ERROR let it do the daily work.
     */
    public enum ProcessState {
        NOT_YET,
        NOT_YET_2,
        FINISH,
        ERROR
    }

    /**
     * Held weakly, so once the thread object is collected get returns null and startSessionThread
     * creates a new one.
     */
    private WeakReference<SessionThread> sessionThread = null;

    /**
     * Runs on the log thread roughly every 60 seconds, reposting itself at the end; it handles the
     * change of day, the daily first open event and app scanning.
     */
    private Runnable batchTask = new Runnable() {
        public void run() {
            // A global stop cancels the task, and nothing in this class posts it again.
            if (AbxController.allStopped) {
                logThread.cancel(this);
            } else {
                AbxController.getInstance();
                switch (state) {
                    case NOT_YET:
                        //Scheduling 에서 빠져나옴
                        logThread.cancel(this);
                        break;
                    case NOT_YET_2:
                        // Keeps counting on each retry; the log line only appears for counts 1 to
                        // 3, but the task is reposted every time.
                        AbxController.retryCount += 1;
                        if (AbxController.retryCount < 4) {
                            android.util.Log.d("Adbrix_QA", "retrying... count : (" + retryCount + "/3)");
                        }

                        logThread.postDelayed(this, 60000);
                        break;
                    default:
                        try {
                            AbxLog.log(appContext, "Adbrix_QA", "AbxController Batching...per 60 Seconds", android.util.Log.DEBUG, false);

                            // Days are compared as "yyyyMMdd" strings, so any change in year,
                            // month or day counts as a new day.
                            String nowDateStr = CommonUtils.formatNow("yyyyMMdd");
                            String prevDateStr = previousDailyDate;

                            // Loaded lazily from "send_daily_first_open_event"; a missing value
                            // means no daily event is pending.
                            if (dailyFirstOpenSent == null) {
                                if (database.getString("send_daily_first_open_event") == null) {
                                    dailyFirstOpenSent = false;
                                } else {
                                    dailyFirstOpenSent = Boolean.valueOf(database.getString("send_daily_first_open_event"));
                                }
                            }

                            // On the first run with no stored day, today is stored, so the check
                            // below sees no change and no daily event is queued by the date test
                            // that run.
                            if (CommonUtils.isEmpty(prevDateStr)) {
                                database.putString("daily_first_open_prev_date", nowDateStr);
                                prevDateStr = nowDateStr;
                                previousDailyDate = nowDateStr;
                            }

                            AbxLog.log(appContext, "Adbrix_QA", "AbxController Batching...NOW : " + nowDateStr + " / PREV : " + prevDateStr, android.util.Log.DEBUG, false);

                            scanApplications();

                            // When the stored day differs from today, settings are refreshed, the
                            // new day is stored and the daily event is marked pending in memory
                            // and in the database.
                            if (!prevDateStr.equals(nowDateStr)) {
                                syncServer();
                                database.putString("daily_first_open_prev_date", nowDateStr);

                                dailyFirstOpenSent = true;
                                database.putString("send_daily_first_open_event", String.valueOf(dailyFirstOpenSent));
                            }

                            // The pending flag is cleared and stored before the pause check, so a
                            // daily event due while paused is dropped for that day.
                            if (firstOpenReady && dailyFirstOpenSent) {
                                dailyFirstOpenSent = false;
                                database.putString("send_daily_first_open_event", String.valueOf(dailyFirstOpenSent));

                                if (!isPaused()) {
                                    SystemEvent eventDailyFirstOpen = new SystemEvent("daily_first_open", null, System.currentTimeMillis(), SystemEvent.Category.ABX_COMMON);
                                    addEventProcessor(eventDailyFirstOpen);
                                }
                            }

                            // Updating the in-memory day here makes the next run compare against
                            // today.
                            previousDailyDate = nowDateStr;

                            // Reposting only happens at the end of a successful run.
                            logThread.postDelayed(this, 60000);
                        } catch (Exception e) {
                            logThread.cancel(this);
                            e.printStackTrace();
                        }
                }
            }
        }
    };

    /**
     * Clears initialized so initialize can run again, and terminates the session thread only if it
     * is still referenced and alive.
     */
    private void stopSessionThread() {
        AbxController.instance.initialized = false;
        if (sessionThread != null && sessionThread.get() != null) {
            if (sessionThread.get().isAlive()) {
                sessionThread.get().terminate();
            }
        }
    }

    /**
     * Reuses a live session thread; a new one is created only if none exists, its reference was
     * collected, or it has terminated.
     */
    private void startSessionThread(boolean isFirstOpen) {
        if (isFirstOpen) {
            if (sessionThread == null || sessionThread.get() == null || sessionThread.get().getState() == Thread.State.TERMINATED) {
                sessionThread = new WeakReference<SessionThread>(new SessionThread());
                sessionThread.get().start();
            }
        }
    }

    /**
     * Hands the event to the dispatcher, which forwards it to every processor registered in the
     * constructor.
     */
    public void addEventProcessor(Event eventProcessor) {
        this.eventProcessors.dispatch(eventProcessor);
    }

    public void setDeferredDeeplinkListener(AdBrixRm.DeferredDeeplinkListener deferredDeeplinkListener) {
        this.deferredDeeplinkListener = deferredDeeplinkListener;
    }

    public AdBrixRm.DeferredDeeplinkListener getDeferredDeeplinkListener() {
        return this.deferredDeeplinkListener;
    }

    /**
     * Runs on a new thread and pulls the "deeplink" value out of the install referrer; if one
     * exists, it polls for a listener once per second, up to 20 tries, and calls it on that
     * background thread.
     */
    public void checkDeferredDeeplink(final String installReferrer) {
        (new Thread(new Runnable() {
            public void run() {
                String deeplinkStringUrl = CommonUtils.getReferrerValue(installReferrer, "deeplink");
                if (deeplinkStringUrl != null) {
                    int count = 0;
                    // With 20 tries and a one-second sleep, the app has about 20 seconds to
                    // register a listener before the deeplink is dropped with a warning.
                    while (count < 20) {
                        if (getDeferredDeeplinkListener() != null) {
                            android.util.Log.d("Adbrix_QA", "deferredDeeplinkListener : call-back method called");
                            getDeferredDeeplinkListener().onReceiveDeferredDeeplink(deeplinkStringUrl);
                            return;
                        }
                        count++;

                        try {
                            android.util.Log.d("Adbrix_QA", "trying to waiting for setting deferred deeplink listener.. : " + count + "times..");
                            // An interrupt only prints a stack trace and the loop keeps counting,
                            // so interruption does not end the wait early.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    android.util.Log.w("Adbrix_QA", "deferredDeeplinkListener is null");
                } else {
                    android.util.Log.d("Adbrix_QA", "deferredDeeplinkListener : do not call back.. there is no information.");
                }
            }
        })).start();
    }

    public CacheProcessor getCacheProcessor() {
        return this.cacheProcessor;
    }

    /**
     * Null until initContext or initialize opens the database.
     */
    protected AbxDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the InstallInfo built during initialization, or null before that.
     */
    public InstallInfo getFirstOpenState() {
        return installInfo;
    }

    /**
     * Null until initialization creates it, so building or uploading events before then fails.
     */
    public EventUploader getUploader() {
        return uploader;
    }

    public InAppEventProcessor getInAppProcessor() {
        return inAppProcessor;
    }

    /**
     * A null context throws; otherwise only the first call stores a context, and it stores the
     * application context rather than the given one.
     */
    public AbxController setAppContext(final Context context) {
        if (context == null) {
            throw new IllegalStateException("Can not use null context!");
        } else {
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
        }

        return this;
    }

    /**
     * Throws when no context has been set, so every path that reaches it needs initContext or
     * setAppContext to have run first.
     */
    public Context getAppContext() {
        if (appContext == null) {
            android.util.Log.e("Adbrix_QA", "AbxController: Missing AppContext. Pls call AdBrixRm.initializeAsync API in Application Class before calling other API!");
            throw new IllegalStateException("Must call AdBrixRm.initializeAsync API at very first time application starts!");
        } else {
            return appContext;
        }
    }

    public TaskThread getLogThread() {
        return this.logThread;
    }

    /**
     * When already on the log thread the runnable runs inline, keeping it in order with the
     * current task instead of queuing it behind later work.
     */
    private void runOnLogThread(Runnable runnable) {
        if (Thread.currentThread() != logThread) {
            logThread.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Network work posted here runs in order on the HTTP thread, separately from database work on
     * the log thread.
     */
    public void postToHttpThread(Runnable runnable) {
        this.httpThread.post(runnable);
    }

    /**
     * Holds the id returned by the most recent insert and is passed to database.getEvents when a
     * batch is read.
     */
    private long lastEventId = -1;
    /**
     * logEvent uploads immediately whenever the stored count is a nonzero multiple of this value.
     */
    public int eventUploadThreshold = 30;
    /**
     * Caps each upload batch; for example with 150 stored events one batch sends 60, and the
     * success path then uploads again while events remain.
     */
    private int maxUploadEvents = 60;
    /**
     * Once more events than this are stored, logEvent deletes the oldest ones.
     */
    private int maxStoredEvents = 1000;
    /**
     * Delay in milliseconds used by scheduleUpdate for deferred uploads.
     */
    public int updateIntervalMillis = 30000;
    /**
     * While true, every "abx" event is uploaded immediately; when false, standard-named "abx"
     * events are delayed instead.
     */
    public boolean standardEventOnly = true;
    /**
     * Set while a delayed upload is pending, so only one delayed upload is queued at a time.
     */
    private AtomicBoolean updateLocked = new AtomicBoolean(false);

    /**
     * Builds the event JSON, stores it, trims the stored backlog, and then either uploads now or
     * schedules a delayed upload depending on the count and source group; errors are only logged.
     */
    public void logEvent (AbxEvent event, String sourceGroup) {
        try {
            String eventString = getInstance().getUploader().buildEvent(event).toString();

            if (CommonUtils.isEmpty(eventString)) {
                android.util.Log.d("Adbrix_QA", "Detect empty event of group " + sourceGroup);
            } else {
                lastEventId = database.insertEvent(eventString);

                // With the default limit of 1000 the trim count is 1000 / 10 = 100, capped to 20;
                // for a limit of 5 it is 0, raised to 1.
                int trimEventCount = maxStoredEvents / 10;
                trimEventCount = Math.min(Math.max(1, trimEventCount), 20);

                // Only when the stored count exceeds the limit are events deleted, up to the id
                // found at position trimEventCount.
                if (database.getStoredEventCount() > maxStoredEvents) {
                    database.deleteEventsUntil(database.getEventIdAt(trimEventCount));
                }

                long eventCount = database.getEventCount();

                // For example with a threshold of 30, a count of 60 gives 60 % 30 == 0 and uploads
                // now, while a count of 0 fails the second test.
                if ((eventCount % eventUploadThreshold) == 0 && eventCount >= eventUploadThreshold) {
                    uploadEvents();
                } else if (sourceGroup.equals("abx")) {
                    if (!CommonUtils.isEmpty(event.name) && standardEventNames.contains(event.name) && !standardEventOnly) {
                        scheduleUpdate(updateIntervalMillis);
                    } else {
                        uploadEvents();
                    }
                } else {
                    // Events from other groups are always sent through the delayed path.
                    scheduleUpdate(updateIntervalMillis);
                }
            }
        } catch (JSONException je) {
            AbxLog.log(getInstance().getAppContext(), "Adbrix_QA", "JSON Error: " + je.getMessage(), android.util.Log.WARN, true);
        } catch (Exception e) {
            AbxLog.log(appContext, "Adbrix_QA", "Log Event Error: " + e.getMessage(), android.util.Log.WARN, true);
        }
    }

    /**
     * Only the first caller queues a delayed upload; the lock is released just before the upload
     * runs, so calls made meanwhile are absorbed into that one upload.
     */
    private void scheduleUpdate(long timeout) {
        if (updateLocked.getAndSet(true)) {
            AbxLog.log(appContext, "Adbrix_QA", "updateServer method Locked, so return", android.util.Log.INFO, false);
            return;
        } else {
            logThread.postDelayed(new Runnable() {
                public void run() {
                    AbxLog.log(appContext, "Adbrix_QA", "updateServer method Start:::", android.util.Log.DEBUG, false);
                    updateLocked.set(false);
                    uploadEvents();
                }
            }, timeout);
        }
    }

    public void updateServer() {
        uploadEvents();
    }

    AtomicBoolean uploadingCurrently = new AtomicBoolean(false);

    /**
     * Uploads nothing while paused; on first open or without network it defers through
     * scheduleUpdate instead.
     */
    protected void uploadEvents() {
        if (!AbxController.paused) {
            if (!installInfo.firstOpen && CommonUtils.isNetworkAvailable(appContext)) {
                // Only one upload may be in flight; every exit path below must reset this flag, or
                // uploads stop for good.
                if (uploadingCurrently.getAndSet(true)) {
                    AbxLog.log(appContext, "Adbrix_QA", "Event Upload >> uploadingCurrently: true", android.util.Log.VERBOSE, true);
                    return;
                }

                long eventCount = database.getEventCount();
                // Sends at most maxUploadEvents per request; an empty store releases the flag and
                // returns.
                long batchSize = Math.min(maxUploadEvents, eventCount);
                if (batchSize <= 0) {
                    uploadingCurrently.set(false);
                    return;
                }

                try {
                    final List<JSONObject> eventsList = database.getEvents(lastEventId, batchSize);

                    if ((eventsList == null) || (eventsList.isEmpty())) {
                        uploadingCurrently.set(false);
                    } else {
                        // The last event's id marks how far stored events are deleted once the
                        // server accepts the batch.
                        final long maxEventId = eventsList.get(eventsList.size() - 1).getLong("event_id");
                        JSONArray newEventsList = new JSONArray();

                        // Null and empty rows are skipped and event_id is removed, so the server
                        // gets only event data; a row that fails here is dropped from this
                        // request.
                        for (JSONObject event : eventsList) {
                            if (event == null) {
                                continue;
                            } else if (event.length() > 0) {
                                try {
                                    if (event.has("event_id")) {
                                        event.remove("event_id");
                                    }
                                    newEventsList.put(event);
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                        }

                        final JSONObject uploadPayload = uploader.buildBulkPayload(newEventsList);

                        // The request runs on the HTTP thread while the deletion after success is
                        // posted back to the log thread, so database changes stay on one thread.
                        httpThread.post(new Runnable() {
                            public void run() {
                                try {
                                    HttpClient.ResponseListener responseHandler = new HttpClient.ResponseListener() {
                                        public void onSuccess(String responseString) {
                                            if (!CommonUtils.isEmpty(responseString))
                                                AbxLog.log(appContext, "Adbrix_QA", "Bulk Events Upload Response: " + responseString, android.util.Log.VERBOSE, true);

                                            logThread.post(new Runnable() {
                                                public void run() {
                                                    // A negative id deletes nothing.
                                                    if (maxEventId >= 0) {
                                                        database.deleteEventsUntil(maxEventId);
                                                    }

                                                    AbxLog.log(appContext, "Adbrix_QA", "Upload success. Remove local events until maxEventId =  " + maxEventId, android.util.Log.VERBOSE, true);

                                                    // The flag is released before checking for more
                                                    // events so the recursive uploadEvents call can
                                                    // acquire it and drain the rest.
                                                    uploadingCurrently.set(false);

                                                    if (database.getEventCount() > 0) {
                                                        uploadEvents();
                                                    }
                                                }
                                            });
                                        }

                                        // On failure the events stay stored and are sent by a
                                        // later upload.
                                        public void onFailure() {
                                            uploadingCurrently.set(false);
                                            android.util.Log.d("Adbrix_QA", "Upload Events: Fail to connect to AdBrixRm Server.");
                                        }
                                    };

                                    HttpClient uploadConnection = new HttpClient(responseHandler);

                                    //GDPR 옵션을 체크함. Forget Me를 사용한다면 업로드하지 않음
                                    if (!isGdprForgetMe()) {
                                        // The request gets a 15000 ms timeout and up to 5 retries,
                                        // and posts the prepared payload to the events URL built
                                        // from the app key.
                                        uploadConnection.setTimeout(15000).setRetryCount(5).execute(new HttpRequest(getInstance().getAppContext(), HttpRequest.POST, String.format(EventUploader.EVENTS_URL_FORMAT, appKey), uploadPayload, 60000));
                                    } else {
                                        // With forget-me on nothing is sent and the batch stays
                                        // stored.
                                        uploadingCurrently.set(false);
                                    }
                                } catch (Exception e) {
                                    uploadingCurrently.set(false);
                                    android.util.Log.e("Adbrix_QA", "Bulk Events Upload Error: " + e.getMessage());
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    android.util.Log.e("Adbrix_QA", "updateServer >> JSONException: " + e.toString());
                    uploadingCurrently.set(false);
                } catch (AbxDatabaseException dbe) {
                    uploadingCurrently.set(false);
                    android.util.Log.e("Adbrix_QA", String.format("updateServer >> Caught Cursor window exception during event upload, deferring upload: %s", dbe.getMessage()));
                } catch (Exception e) {
                    android.util.Log.e("Adbrix_QA", "updateServer Exception: " + e.toString());
                    uploadingCurrently.set(false);
                }
            } else {
                scheduleUpdate(updateIntervalMillis);
            }
        }
    }

    /**
     * Runs on the log thread: it validates the new properties, merges them into the profile up to
     * 100 keys, and persists and syncs only if the result differs from what the server last
     * reflected.
     */
    public void updateUserProperties (final AdBrixRm.UserProperties userProperties) {
        logThread.post(new Runnable() {
            public void run() {
                try {
                    JSONObject sanitizedProperties = validateProperties(userProperties.userProperties);
                    Iterator<String> sanitizedKeys = sanitizedProperties.keys();
                    while (sanitizedKeys.hasNext()) {
                        final String key = sanitizedKeys.next();
                        try {
                            // The limit is checked before each put, so once the profile holds 100
                            // keys even an existing key can no longer be updated.
                            if (userProfile.length() < 100) {
                                userProfile.put(key, sanitizedProperties.get(key));
                            } else {
                                AbxLog.log(appContext, "Adbrix_QA", "UserProperties reaches MAX_PROPERTY_KEYS: " + 100, android.util.Log.VERBOSE, true);
                                break;
                            }
                        } catch (JSONException e) {
                            android.util.Log.e("Adbrix_QA", "updateLocalUserPropertiesAsync Error: " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("Adbrix_QA", "updateUserProperties Error: " + e.toString());
                }

                // This runs even if validation threw, so a profile left unchanged still triggers a
                // sync when it already differed from the server reflection.
                if (!CommonUtils.isSameJson(userProfile, serverReflection)) {
                    userSnapshotId = userProperties.user_snapshot_id;
                    AbxController.getInstance().getDatabase().putString("user_snapshot_id", userSnapshotId);
                    AbxController.getInstance().getDatabase().putString("abx:userProfile", userProfile.toString());
                    syncUserProfile();
                }
            }
        });
    }

    /**
     * Starts a sync only when the local profile differs from the server reflection and no sync is
     * already marked as running.
     */
    private void syncUserProfile() {
        if (!CommonUtils.isSameJson(userProfile, serverReflection)) {
            if (!profileSyncing.getAndSet(true)) {
                new ServerSyncTask().syncUserProfile(getInstance().getAppContext());
            }
        }
    }

    /**
     * Stored on the log thread, so the value is in place for work queued after this call.
     */
    public void setCustomDeviceId (final String deviceId) {
        logThread.post(new Runnable() {
            public void run() {
                customDeviceId = deviceId;
                database.putString("customDeviceId", deviceId);
            }
        });
    }

    /**
     * The initialization check runs on the log thread, so a missing deviceInfo throws there and
     * not to the caller.
     */
    public void setLocationListening (final boolean enabled) {
        logThread.post(new Runnable() {
            public void run() {
                if (deviceInfo == null) {
                    throw new IllegalStateException("Must initialize before acting on location listening.");
                }
                deviceInfo.setLocationEnabled(enabled);
            }
        });
    }

    /**
     * Runs on the caller thread and throws NullPointerException if initialization has not created
     * deviceInfo.
     */
    public void setLocation (double latitude, double longitude) {
        deviceInfo.setCoordinates(latitude, longitude);
    }

    /**
     * Sends a deeplink_open event only for hierarchical URIs with a query string that carry
     * abx_tid or abx_tracker_id, or whose link starts with the app key's tracker host.
     */
    public void handleDeeplink (Uri deeplinkUri) {
        try {
            if (deeplinkUri != null && deeplinkUri.toString().contains("?")) {
                if (deeplinkUri != null && deeplinkUri.isHierarchical()) {
                    // A null appKey throws here only when neither query parameter is present, and
                    // the outer catch logs it.
                    if (deeplinkUri.getQueryParameter("abx_tid") != null || deeplinkUri.getQueryParameter("abx_tracker_id") != null || deeplinkUri.toString().toLowerCase().startsWith("https://" + appKey.toLowerCase() + ".links.tracker.example")) {

                        String abxTid = null;
                        String abxTrackerId = null;
                        if (deeplinkUri.getQueryParameter("abx_tid") != null) {
                            abxTid = deeplinkUri.getQueryParameter("abx_tid");
                        }
                        if (deeplinkUri.getQueryParameter("abx_tracker_id") != null) {
                            abxTrackerId = deeplinkUri.getQueryParameter("abx_tracker_id");
                        }

                        try {
                            final JSONObject abxSpecial = new JSONObject();
                            // The full URI string is always sent; the tracker id and ad key are
                            // added only when present.
                            abxSpecial.put("abx:deeplink_payload", CommonUtils.toJsonValue(deeplinkUri.toString()));

                            if (!CommonUtils.isEmpty(abxTid)) {
                                abxSpecial.put("abx:deeplink_adkey", CommonUtils.toJsonValue(abxTid));
                            }
                            if (!CommonUtils.isEmpty(abxTrackerId)) {
                                abxSpecial.put("abx:abx_tracker_id", CommonUtils.toJsonValue(abxTrackerId));
                            }

                            this.addEventProcessor(new SystemEvent("deeplink_open", CommonUtils.convertKeys(abxSpecial, CommonUtils.KeyFormat.SUFFIX), System.currentTimeMillis(), SystemEvent.Category.ABX_DEEPLINK));

                        } catch (Exception e) {
                            android.util.Log.e("Adbrix_QA", "DeeplinkConversion Error: " + e.getMessage());
                        }
                    } else {
                        AbxLog.log(appContext, "Adbrix_QA", "DeeplinkConversion :: Cannot send Event. Adbrix parameters is missing..", android.util.Log.INFO, false);
                    }
                }
            } else {
                AbxLog.log(appContext, "Adbrix_QA", "ERROR :: Uri is null or parameter doesn't exist in ...", android.util.Log.WARN, false);
            }
        } catch (Exception e) {
            AbxLog.log(appContext, "Adbrix_QA", "@deeplinkConversion API Error: " + e.toString(), android.util.Log.WARN, false);
        } catch (OutOfMemoryError e) {
            android.util.Log.w("Adbrix_QA", "OOM Error: " + e.getMessage());
        }
    }

    /**
     * Needs the database to be open; a missing key returns defaultValue, e.g. -1 for an unset
     * "app_scan_on_off_user".
     */
    public long getLongProperty (String key, long defaultValue) {
        Long val = database.getLong (key);
        if (val != null) {
            return val.longValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Changes the given object in place and returns it, recursing into nested objects and arrays;
     * keys longer than MAX_KEY_LENGTH are removed and strings are cut to 1024 characters.
     */
    public JSONObject validateProperties(JSONObject properties) {
        if (properties != null) {
            Iterator<String> keys = CommonUtils.keyList(properties).iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.length() > AbxConstants.MAX_KEY_LENGTH) {
                    android.util.Log.w("Adbrix_QA", String.format("Validation CHECK :: Invalid key >> Maximum length is %s. Key %s is too long.",
                            String.valueOf(AbxConstants.MAX_KEY_LENGTH),
                            key.substring(0, AbxConstants.MAX_KEY_LENGTH)));
                    properties.remove(key);
                } else {
                    try {
                        Object value = properties.get(key);
                        // These reserved keys are put back unchanged, so their values skip
                        // truncation and nested validation.
                        if ((key.equals("SPECIAL_KEY")) ||
                                (key.equals("abx:deeplink_payload")) ||
                                (key.equals("COMMERCE_KEY"))) {
                            properties.put(key, value);
                        } else if (!CommonUtils.isEmpty(key)) {
                            if (value.getClass().equals(String.class)) {
                                properties.put(key, truncateValue((String) value));
                            } else if (value.getClass().equals(JSONObject.class)) {
                                properties.put(key, validateProperties((JSONObject) value));
                            } else if (value.getClass().equals(JSONArray.class)) {
                                properties.put(key, validateArray((JSONArray) value));
                            }
                        }

                        // Once more than 100 keys remain it returns right away, leaving keys not
                        // yet visited unchecked rather than removing them.
                        if (properties.length() > 100) {
                            android.util.Log.w("Adbrix_QA", "Validation CHECK :: Warning: properties over the limit 100, exceeded objects be ignored");
                            return properties;
                        }
                    } catch (JSONException pe) {
                        android.util.Log.e("Adbrix_QA", pe.toString());
                    }
                }
            }
        } else {
            // A null input yields a new empty object, so callers always get a non-null result.
            properties = new JSONObject();
        }

        return properties;
    }

    /**
     * Validates in place index by index; numbers, booleans and other types are left untouched, and
     * a null array becomes an empty one.
     */
    public JSONArray validateArray(JSONArray array) throws JSONException {
        if (array == null) {
            array = new JSONArray();
        } else {
            for (int i = 0; i < array.length(); i++) {
                Object value = array.get(i);
                if (value.getClass().equals(String.class)) {
                    array.put(i, truncateValue((String)value));
                } else if (value.getClass().equals(JSONObject.class)) {
                    array.put(i, validateProperties((JSONObject)value));
                } else if (value.getClass().equals(JSONArray.class)) {
                    array.put(i, validateArray((JSONArray)value));
                }
            }
        }

        return array;
    }

    /**
     * Cuts strings to 1024 characters; for example a 1500-character value keeps its first 1024.
     */
    public String truncateValue(String value) {
        if (value.length() > 1024) {
            return value.substring(0, 1024);
        } else {
            return value;
        }
    }

    /**
     * Drops overlong keys and renames every non-reserved key to its normalized form, removing it
     * when the normalized form is invalid; keys starting with "abx:" are kept as given.
     */
    public JSONObject validateEventProperties(JSONObject properties) {
        if (properties == null) {
            properties = new JSONObject();
        } else {
            Iterator<String> keys = CommonUtils.keyList(properties).iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.length() > AbxConstants.MAX_KEY_LENGTH) {
                    android.util.Log.w("Adbrix_QA", String.format("Validation CHECK :: Invalid key >> Maximum length is %s. Key %s is too long.",
                            String.valueOf(AbxConstants.MAX_KEY_LENGTH),
                            key.substring(0, AbxConstants.MAX_KEY_LENGTH)));
                    properties.remove(key);
                } else {
                    try {
                        if (!CommonUtils.isEmpty(key)) {
                            boolean isKeySpecial = false;
                            if ((key.equals("SPECIAL_KEY")) ||
                                    (key.equals("abx:deeplink_payload")) ||
                                    (key.equals("COMMERCE_KEY")) ||
                                    (key.startsWith("abx:"))) {
                                isKeySpecial = true;
                            }
                            if (!isKeySpecial) {
                                String newKey = CommonUtils.normalizeKey(key);
                                if (CommonUtils.isValidKey(newKey)) {
                                    // remove returns the old value, which is re-put under the
                                    // normalized key; when normalization leaves the key unchanged
                                    // the entry is simply re-inserted.
                                    properties.put(newKey, properties.remove(key));
                                } else {
                                    properties.remove(key);
                                }
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("Adbrix_QA", e.toString());
                    }
                }
            }
            // An object left empty is replaced by a new one.
            if (properties == null || properties.length() <= 0) {
                properties = new JSONObject();
            }
        }
        return properties;
    }

    /**
     * Builds a new object instead of changing the input: reserved keys are kept as given, other
     * keys are normalized and kept only if valid, and the count is capped by the remote setting;
     * label only appears in the log.
     */
    public JSONObject buildCustomProperties(JSONObject properties, String label, Integer serial) {
        JSONObject eventCustomProperties = new JSONObject();

        if (properties != null) {
            try {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // The cap is checked before each key, so with a limit of 20 the loop stops
                        // when the 21st candidate is reached.
                        if (eventCustomProperties.length() < RemoteConfig.maxCustomPropertyKeys) {
                            if (!CommonUtils.isEmpty(key)) {
                                boolean isKeySpecial = false;
                                if ((key.equals("SPECIAL_KEY")) ||
                                        (key.equals("abx:deeplink_payload")) ||
                                        (key.equals("COMMERCE_KEY")) ||
                                        (key.startsWith("abx:"))) {
                                    isKeySpecial = true;
                                }
                                if (isKeySpecial) {
                                    eventCustomProperties.put(key, properties.get(key));
                                } else {
                                    String newKey = CommonUtils.normalizeKey(key);
                                    if (CommonUtils.isValidKey(newKey)) {
                                        eventCustomProperties.put(newKey, properties.get(key));
                                    }
                                }
                            }
                        } else {
                            android.util.Log.d("Adbrix_QA", label + " >> Reached maximum MAX_CUSTOM_PROPERTY_KEYS: " + RemoteConfig.maxCustomPropertyKeys);
                            break;
                        }
                    } catch (JSONException e) {
                        android.util.Log.e("Adbrix_QA", "eventCustomProperties Error: " + e.toString());
                    }
                }
            } catch (Exception e) {
            }
        }
        return eventCustomProperties;
    }

    /**
     * Checks forget-me first, which throws if the database has not been opened, and then the
     * static pause flag.
     */
    public static boolean isPaused () {
        if (AbxController.getInstance().isGdprForgetMe()) {
            return true;
        }
        if (AbxController.paused) {
            android.util.Log.d("Adbrix_QA", "Adbrix Pause : " + AbxController.paused);
            return true;
        }
        return false;
    }

    /**
     * Calls initContext first, so it also works before initialize and opens the database as a side
     * effect.
     */
    public static boolean isPausedWithContext(Context context) {
        if (AbxController.getInstance().initContext(context)) {
            return true;
        }
        if (AbxController.paused) {
            android.util.Log.d("Adbrix_QA", "Adbrix Pause : " + AbxController.paused);
            return true;
        }
        return false;
    }

    /**
     * registrationId를 저장하고 set_push 이벤트를 발생시킴.
     * @param registrationId 푸시에 사용할 registrationId
     */
    public void setRegistrationId (String registrationId) {
        this.registrationId = registrationId;
        // Stored under "registration_id", the key initialize reads back on the next start.
        this.getDatabase().putString("registration_id", this.registrationId);
        SystemEvent eventPush = new SystemEvent ("set_push", null, System.currentTimeMillis(), SystemEvent.Category.ABX_COMMON);
        addEventProcessor(eventPush);
    }

    public void setPushEnabled (boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
        // Stored as "true" or "false", which initialize reads back with Boolean.valueOf.
        this.getDatabase().putString("push_enable", String.valueOf(this.pushEnabled));
        SystemEvent eventPush = new SystemEvent("set_push", null, System.currentTimeMillis(), SystemEvent.Category.ABX_COMMON);
        addEventProcessor(eventPush);
    }

    /**
     * Stores 1 or 0; a key that was never written reads as -1, which isAppScanEnabled also treats
     * as off.
     */
    protected void setAppScanEnabled (boolean enabled) {
        if (enabled) {
            this.getDatabase().putLong("app_scan_on_off_user", 1L);
            AbxLog.log(getInstance().getAppContext(), "Adbrix_QA", "Application Scanning set to ture ( CLIENT )", android.util.Log.VERBOSE, true);
        } else {
            this.getDatabase().putLong("app_scan_on_off_user", 0L);
            AbxLog.log(getInstance().getAppContext(), "Adbrix_QA", "Application Scanning set to false ( CLIENT )", android.util.Log.VERBOSE, true);
        }
    }

    /**
     * Scanning needs both an explicit user opt-in (stored value 1) and the server not having
     * switched it off.
     */
    protected boolean isAppScanEnabled () {
        long appScanUserFlag = this.getLongProperty("app_scan_on_off_user", -1);
        boolean appScanUserFlagBoolean = appScanUserFlag == 1;
        boolean appScanServerFlag = !RemoteConfig.appScanServerOff;

        return appScanUserFlagBoolean && appScanServerFlag;
    }

    /**
     * Requests remote settings unless forget-me is on or everything is stopped; a response is
     * saved and applied at once.
     */
    public void syncServer () {
        if (!getInstance().isGdprForgetMe()) {
            if (AbxController.allStopped) {
                android.util.Log.d("Adbrix_QA", "ADBRIX ALL STOP :: don't synchronize with server");
                return;
            }

            new ServerSyncTask().requestSettings(new ServerSyncTask.SettingsListener() {
                public void onResponse(String settings) {
                    RemoteConfig.save(getAppContext(), settings);
                    RemoteConfig.apply(getAppContext());
                }
            });
        }
    }

    /**
     * Sets the process-wide enabled flag.
     */
    public static void setSdkEnabled(boolean sdkEnabled) {
        AbxController.sdkEnabled = sdkEnabled;
    }

}
