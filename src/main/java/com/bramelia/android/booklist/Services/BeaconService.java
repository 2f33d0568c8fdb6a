/*
 * Runs a background Bluetooth LE scan that treats the advertised device name in each scan result
 * as a beacon tag and reports when tags enter and leave range. onStartCommand persists the enabled
 * flag and starts a single scan. Each result goes to onTag, which keeps one timeout Runnable per
 * tag on a main-looper Handler and pushes it back on every sighting. A newly seen tag sets
 * tagInRange, posts a notification and broadcasts the tag; a timeout broadcasts a BROADCAST intent
 * with no extra. onDestroy stops the scan, cancels the timeouts and clears both the flag and the
 * static tag.
 */
package com.bramelia.android.booklist.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;

import unnamed.R;

public class BeaconService extends Service {

    public static final String BROADCAST = "BEACON_TAG_BROADCAST";
    // The permission a sender of BROADCAST must hold (signature level: this app alone)
    public static final String PERMISSION = "com.bramelia.android.permission.BEACON";
    /**
     * Milliseconds without a sighting before a tag counts as gone: 10 seconds.
     */
    public static final long LEAVE_DELAY = 10000;

    public BluetoothLeScanner scanner;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each tag to its pending leave Runnable; a key is present exactly while that tag counts
     * as in range.
     */
    public final HashMap<String, Runnable> tagsInRange = new HashMap<>();
    // The beacon that came into range last, while it is in range: BeaconActivity opens on it
    public static String tagInRange;

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // Results without a scan record or device name are ignored.
            if (record != null && record.getDeviceName() != null) onTag(record.getDeviceName());
        }
    };

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences("beacon", MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("beacon", MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    // The beacon switches (BeaconActivity, the booklist's profile) start and stop the scanning
    public static void setScanning(Context context, boolean on) {
        Intent intent = new Intent(context, BeaconService.class);
        if (on) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on every start command so the switch in BeaconActivity shows on.
        setEnabled(this, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The null check makes repeated start commands start the scan only once;
        // getBluetoothLeScanner returns null while Bluetooth is off, in which case no scan runs
        // and a later start command tries again.
        if (scanner == null && adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) scanner.startScan(scanCallback);
        }
        // Asks the system to recreate the service if it is killed; onStartCommand then runs again,
        // possibly with a null intent, which is not read here.
        return START_STICKY;
    }

    // Entering range broadcasts the tag once; no result for LEAVE_DELAY ms broadcasts the leave.
    public void onTag(String tag) {
        // Example: tag "A" seen at 0 s and again at 4 s. The second call cancels the first leave
        // and reposts it, so the leave fires at 14 s unless "A" is seen again.
        Runnable leave = tagsInRange.remove(tag);
        if (leave != null) {
            handler.removeCallbacks(leave);
        } else {
            tagInRange = tag;
            notifyInRange();
            sendBroadcast(new Intent(BROADCAST).putExtra(BROADCAST, tag));
        }
        leave = () -> {
            tagsInRange.remove(tag);
            // If another tag entered later, tagInRange keeps that tag.
            if (tag.equals(tagInRange)) tagInRange = null;
            sendBroadcast(new Intent(BROADCAST));
        };
        tagsInRange.put(tag, leave);
        handler.postDelayed(leave, LEAVE_DELAY);
    }

    @Override
    public void onDestroy() {
        if (scanner != null) scanner.stopScan(scanCallback);
        for (Runnable leave : tagsInRange.values()) handler.removeCallbacks(leave);
        // Listeners are told once that all tags left, and only if any were in range.
        if (!tagsInRange.isEmpty()) sendBroadcast(new Intent(BROADCAST));
        tagsInRange.clear();
        tagInRange = null;
        setEnabled(this, false);
        super.onDestroy();
    }

    // Its tap opens the launcher, which hands BEACON_TAG_STATE on to the booklist, which opens BeaconActivity
    public void notifyInRange() {
        NotificationManagerCompat notifier = NotificationManagerCompat.from(this);
        notifier.createNotificationChannel(new NotificationChannelCompat.Builder(BROADCAST, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.booklist_beacon_switch)).build());
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Starts the launcher activity in a fresh task, closing whatever was in the app's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("BEACON_TAG_STATE", true);
        // The fixed tag and id 0 mean each newly entered tag replaces the previous notification;
        // creating the channel again with the same id changes nothing.
        notifier.notify(BROADCAST, 0, new NotificationCompat.Builder(this, BROADCAST)
                .setSmallIcon(R.drawable.ic_beacon_statusbar)
                .setContentTitle(getString(R.string.booklist_beacon_in_range))
                .setContentText(getString(R.string.booklist_beacon_tap))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used as a started service only; binding returns no interface.
        return null;
    }
}
