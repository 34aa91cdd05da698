// Stand-in for the phone that Robolectric does not play itself (battery, network, screen, alarms,
// starting activities and services); see the class comment and README.md.
package com.peldevik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.peldevik.activeidle.ActiveIdleService;
import com.peldevik.core.AlarmBroadcastReceiver;
import com.peldevik.core.ForegroundService;
import com.peldevik.core.ReadConfigurationFromXML;
import com.peldevik.core.WorkloadController;
import com.peldevik.stats.StatsCollector;
import com.peldevik.ui.FirstScreenFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part, done in test code: its storage, battery, network, screen, alarms, and the
 * activities and services that the app starts (built, resumed, finished, results handed back).
 * The app's own code does everything else.
 */
public class Phone {

    /**
     * The test's Robolectric application; broadcasts, settings, system services and
     * started-service intents all pass through it, so the app's components all see the same state.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Percent on the scale of 100 sent with each battery broadcast; runUntil lowers it by one per
     * drain step while unplugged, stopping at 0, and setBattery sets it directly.
     */
    public int batteryLevel = 100;
    /**
     * When true, the broadcast reports AC power and charging, and runUntil skips the drop at each
     * drain step.
     */
    public boolean plugged = false;
    /** Simulated time for the battery to drop one percent. */
    public long drainMillisPerPercent = 9 * 60 * 1000;
    /**
     * Simulated wall-clock time of the next drain step; it moves on by drainMillisPerPercent at
     * every step, even while plugged or at 0, so plugging in never shifts the schedule.
     */
    private long nextDrain;
    /**
     * Turned off by runUntil once screenOffAt has passed and back on by wakeScreen; each change
     * sends the matching screen broadcast to the app.
     */
    public boolean screenOn = true;
    /**
     * Time from which the screen-off timeout counts; reset when an activity is started and when a
     * new wake lock appears.
     */
    private long lastWake;
    /**
     * The latest wake lock already handled, so wakeScreen treats a lock as a wake-up only the
     * first time it sees it.
     */
    private PowerManager.WakeLock seenWakeLock;
    /**
     * The back stack, bottom first; the last entry is the top screen, and only that one's
     * requested starts are read by settle.
     */
    private final List<Live> activities = new ArrayList<>();
    /**
     * Running services keyed by class name, one controller per class, so a second start reaches
     * the same instance's onStartCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Screens of other apps (system settings, store, installer) that the app asked for. */
    public final List<ShadowActivity.IntentForResult> otherApps = new ArrayList<>();

    /**
     * One activity on the stack with what is needed to hand its result back; resumed and stopped
     * record the lifecycle calls already made, so pause, stop and restart are each called once per
     * change.
     */
    private static class Live {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        /**
         * -1 when started without a result, as launch and open do; finishActivities hands a result
         * back only for values of 0 or more.
         */
        int requestCode;
        boolean resumed, stopped;
    }

    /** Mounts storage (wiped if asked), sets the clock and the app's state as a fresh process has it. */
    public Phone(File storage, boolean wipe, long epochMillis) {
        // Deletes the whole tree first so the run begins with empty storage; mkdirs then makes the
        // directory again.
        if (wipe)
            delete(storage);
        storage.mkdirs();
        // External storage now resolves to this directory, so the app's files land under the
        // test's folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        // Sets the simulated wall clock that now() and the alarm trigger times are compared
        // against.
        SystemClock.setCurrentTimeMillis(epochMillis);
        // AsyncTasks run at once on the calling thread, so their work finishes within the settle
        // that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a ten-minute duration; a test can swap the provider after
        // construction.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The timeout screenOffAt reads, 60 s unless the app changes it.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // a new process: the app's static state as the class files give it
        PeldeVik.networkOff = true;
        PeldeVik.developerModeActivated = false;
        PeldeVik.overrideBatteryStatus = false;
        PeldeVik.startRunExtra = false;
        PeldeVik.RUNDOWN_ITERATION_COUNT = -1;
        PeldeVik.bucketDuration = -1;
        PeldeVik.xprtblUseCaseList = null;
        ReadConfigurationFromXML.iterations = 1;
        ForegroundService.serviceStarted = false;
        AlarmBroadcastReceiver.startedStandBy = false;
        ActiveIdleService.receiverRegistered = false;
        ActiveIdleService.SYNC_INTERVAL = 60 * 1000;
        WorkloadController.workloadErrorDescription = "";
        FirstScreenFragment.batteryPercentage = 0;
        StatsCollector.memoryDebuggingEnabled = false;
        // Starts offline; wifi() connects when a test wants a network.
        airplaneMode();
        // Sticky, so a receiver registered later gets this level at registration.
        sendBattery();
        // The first drop comes one full step after construction.
        nextDrain = now() + drainMillisPerPercent;
        lastWake = now();
    }

    /**
     * Deletes depth first; listFiles gives null for a plain file, which ends the recursion, and
     * failed deletes are ignored.
     */
    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }

    /**
     * Simulated time, which moves only when the main looper is idled forward, as runUntil does.
     */
    public long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /**
     * Sends the new state and settles, so the app's receivers have reacted before the call
     * returns.
     */
    public void setBattery(int level, boolean plugged) {
        batteryLevel = level;
        this.plugged = plugged;
        sendBattery();
        settle();
    }

    private void sendBattery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        // Plugged reports AC and charging; unplugged reports 0 and discharging.
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        battery.putExtra(BatteryManager.EXTRA_STATUS,
                plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 305);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
        app.sendStickyBroadcast(battery);
    }

    /** Airplane mode on, nothing connected. */
    public void airplaneMode() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        setNetwork(null);
    }

    /** Airplane mode off, Wi-Fi connected. */
    public void wifi() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Null means no active network and a disconnected Wi-Fi entry; the mobile entry is always
     * disconnected, so Wi-Fi is the only type that can be connected.
     */
    public void setNetwork(NetworkInfo wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi != null ? wifi
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Starts the app as the launcher does, with string extras as am start -e gives them. */
    public PeldeVik launch(String... extras) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras are read as key and value pairs, so ("RUN", "1", "MODE", "Airplane") gives RUN=1
        // and MODE=Airplane; a trailing odd key is dropped by the loop bound.
        for (int i = 0; i + 1 < extras.length; i += 2)
            launch.putExtra(extras[i], extras[i + 1]);
        start(launch, null, -1);
        settle();
        // the phone's next battery update (Robolectric hands the sticky one over at registration)
        sendBattery();
        settle();
        // The launched screen is taken from the bottom of the stack, which it is when launch is
        // called on an empty stack.
        return (PeldeVik) activities.get(0).controller.get();
    }

    /**
     * Null when no activity is on the stack.
     */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).controller.get();
    }

    /**
     * Searches from the top down and returns the topmost activity that is an instance of cls,
     * subclasses included, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (cls.isInstance(activities.get(i).controller.get()))
                return (T) activities.get(i).controller.get();
        return null;
    }

    /**
     * Null when the service was never started or has since been stopped and destroyed.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls.getName());
        return c == null ? null : (T) c.get();
    }

    /** Opens an app screen as another app or a notification would, and returns the top screen. */
    public Activity open(Intent intent) {
        // requestCode -1, so nothing is handed back when the opened screen finishes.
        start(intent, null, -1);
        settle();
        return top();
    }

    /**
     * Follows the platform's order: the screen below is paused, the new one is created through
     * resumed by setup, then the one below is stopped.
     */
    private void start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> cls = appClass(intent, Activity.class);
        Live below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Live live = new Live();
        live.intent = intent;
        live.caller = caller;
        live.requestCode = requestCode;
        // Built with the intent so getIntent in the activity returns it, extras included.
        live.controller = Robolectric.buildActivity(cls, intent);
        activities.add(live);
        live.controller.setup();
        live.resumed = true;
        // A screen coming up counts as user activity for the screen timeout.
        lastWake = now();
        // an activity that finished in onCreate never shows its window
        if (!live.controller.get().isFinishing())
            createSurfaces(live.controller.get().getWindow().getDecorView());
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /** The window shows: each SurfaceView's surface is created. */
    private void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            // Iterates over a copy, since a callback may add or remove callbacks on the holder.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
                callback.surfaceCreated(holder);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName()))
            return null;
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Runs what is due now, and the phone's answers to it, until nothing more happens. */
    public void settle() {
        // Repeats until a full pass changes nothing, because each step can cause more: a start
        // creates an activity whose onCreate posts tasks, a finish resumes the next screen, a
        // service starts another.
        boolean changed = true;
        while (changed) {
            // Runs every main-looper task due at the current time without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult started;
                // Drains the top screen's queue of startActivity calls, each becoming a stack
                // entry or, for another package, an entry in otherApps.
                while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
                    if (appClass(started.intent, Activity.class) == null)
                        otherApps.add(started);
                    else
                        start(started.intent, callerFor(), started.requestCode);
                    changed = true;
                }
            }
            // At most one activity is removed per call, and a true return makes the loop run again
            // for the next.
            changed |= finishActivities();
            changed |= runServices();
            changed |= wakeScreen();
        }
    }

    /** The screen that started an activity: the top one that is not on its way out. */
    private Activity callerFor() {
        // Example: with the stack A, B and B finishing, the caller is A.
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).controller.get().isFinishing())
                return activities.get(i).controller.get();
        return null;
    }

    /**
     * Walks from the top down and removes the first finishing activity: it is paused if resumed,
     * its result goes to a live caller, the screen below is brought back if the removed one was on
     * top, then it is stopped and destroyed.
     */
    private boolean finishActivities() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Live live = activities.get(i);
            Activity activity = live.controller.get();
            if (!activity.isFinishing())
                continue;
            boolean wasTop = i == activities.size() - 1;
            activities.remove(i);
            if (live.resumed)
                live.controller.pause();
            // The result reaches the caller before that caller is restarted and resumed below, in
            // the platform's order.
            if (live.requestCode >= 0 && live.caller != null && !live.caller.isFinishing() && !live.caller.isDestroyed()) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(live.caller).receiveResult(live.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !activities.isEmpty()) {
                Live next = activities.get(activities.size() - 1);
                // A stopped screen is restarted before it is resumed; one only paused is just
                // resumed.
                if (next.stopped)
                    next.controller.restart();
                next.stopped = false;
                // A screen that is itself finishing is not resumed.
                if (!next.resumed && !next.controller.get().isFinishing())
                    next.controller.resume();
                next.resumed = true;
            }
            if (!live.stopped)
                live.controller.stop();
            // Destroyed after the screen below is back in front.
            live.controller.destroy();
            return true;
        }
        return false;
    }

    /**
     * Replays the application's startService and stopService calls in order, then removes services
     * that called stopSelf; returns whether any service was started or destroyed.
     */
    private boolean runServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = appClass(intent, Service.class);
            if (cls == null)
                continue;
            ServiceController<? extends Service> controller = services.get(cls.getName());
            if (controller == null) {
                // The first start of a class creates the service; later starts reuse it.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls.getName(), controller);
            }
            // Each start passes flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<? extends Service> cls = appClass(intent, Service.class);
            // A stop for a service not running is consumed and ignored.
            if (cls != null && services.containsKey(cls.getName())) {
                services.remove(cls.getName()).destroy();
                changed = true;
            }
        }
        // Iterates over a copy of the keys, since entries are removed during the walk.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** A wake lock that causes wake-up turns the screen on. */
    private boolean wakeScreen() {
        // Only the lock that ShadowPowerManager created last is checked, and only once.
        PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
        if (latest == null || latest == seenWakeLock)
            return false;
        seenWakeLock = latest;
        // A new wake lock counts as user activity even when the screen is already on, restarting
        // the timeout.
        lastWake = now();
        // An unheld lock leaves a screen that is off still off.
        if (screenOn || !latest.isHeld())
            return false;
        screenOn = true;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        return true;
    }

    /** When the screen goes off: the timeout the system settings give, unless a window keeps it on. */
    private long screenOffAt() {
        Activity top = top();
        // Long.MAX_VALUE means no timeout: the screen is already off, the top window asks to stay
        // on, or the latest wake lock is held.
        if (!screenOn || (top != null && (top.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0))
            return Long.MAX_VALUE;
        PowerManager.WakeLock latest = ShadowPowerManager.getLatestWakeLock();
        if (latest != null && latest.isHeld())
            return Long.MAX_VALUE;
        int timeout = Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 1000);
        // Example: a last wake at 1,000,000 ms with the 60 s timeout gives 1,060,000.
        return lastWake + timeout;
    }

    /**
     * Alarms may be set through the application, an activity or a service context, so each
     * context's manager is asked, the application's first.
     */
    private List<AlarmManager> alarmManagers() {
        List<AlarmManager> managers = new ArrayList<>();
        managers.add((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (Live live : activities)
            managers.add((AlarmManager) live.controller.get().getSystemService(Context.ALARM_SERVICE));
        for (ServiceController<? extends Service> c : services.values())
            managers.add((AlarmManager) c.get().getSystemService(Context.ALARM_SERVICE));
        return managers;
    }

    /** Lets simulated time pass: due tasks run, alarms fire, the battery drains, the screen times out. */
    public void advance(Duration duration) {
        runUntil(() -> false, duration);
    }

    /** Lets time pass until done answers true; false if maxDuration passed first. */
    public boolean runUntil(BooleanSupplier done, Duration maxDuration) {
        // Each pass settles, checks done, then jumps the clock to the earliest coming event (end,
        // drain step, alarm, screen timeout or next looper task) and handles what is due there, so
        // time moves in steps rather than a millisecond at a time.
        long end = now() + maxDuration.toMillis();
        while (true) {
            settle();
            // Checked after settle, so done sees the state once all work due now has run; true on
            // the first check returns with no time passed.
            if (done.getAsBoolean())
                return true;
            long now = now();
            if (now >= end)
                return false;
            long next = Math.min(end, nextDrain);
            for (AlarmManager am : alarmManagers()) {
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
                if (alarm != null)
                    next = Math.min(next, alarm.triggerAtTime);
            }
            next = Math.min(next, screenOffAt());
            // Looper task times are in uptime, so the gap to the task is added to wall time: with
            // uptime at 5000 ms and a task at 8000 ms, next is at most now + 3000.
            Duration task = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            if (task.toMillis() > SystemClock.uptimeMillis())
                next = Math.min(next, now + task.toMillis() - SystemClock.uptimeMillis());
            // When next equals now, events already due are handled without moving the clock.
            if (next > now)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - now));
            now = now();
            // Fires at most one due alarm per manager per pass and settles after each, so its
            // receiver's work runs first; another alarm already due fires on the next pass, when
            // next equals now.
            for (AlarmManager am : alarmManagers()) {
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
                if (alarm != null && alarm.triggerAtTime <= now) {
                    shadowOf(am).fireAlarm(alarm);
                    settle();
                }
            }
            // With the default 540,000 ms per percent, 30 minutes unplugged costs 3 or 4 points,
            // and 100 points last 15 hours.
            if (now >= nextDrain) {
                nextDrain += drainMillisPerPercent;
                if (!plugged && batteryLevel > 0) {
                    batteryLevel--;
                    sendBattery();
                }
            }
            // screenOffAt gives Long.MAX_VALUE once the screen is off, so the broadcast goes once
            // per timeout.
            if (now >= screenOffAt()) {
                screenOn = false;
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            }
        }
    }
}
