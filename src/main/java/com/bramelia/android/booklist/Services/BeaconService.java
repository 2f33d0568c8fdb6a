package com.bramelia.android.booklist.Services;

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

import java.util.HashMap;

public class BeaconService extends Service {

    public static final String BROADCAST = "BEACON_TAG_BROADCAST";
    public static final long LEAVE_DELAY = 10000;

    public BluetoothLeScanner scanner;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, Runnable> tagsInRange = new HashMap<>();

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setEnabled(this, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (scanner == null && adapter != null) {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) scanner.startScan(scanCallback);
        }
        return START_STICKY;
    }

    // Entering range broadcasts the tag once; no result for LEAVE_DELAY ms broadcasts the leave.
    public void onTag(String tag) {
        Runnable leave = tagsInRange.remove(tag);
        if (leave != null) {
            handler.removeCallbacks(leave);
        } else {
            sendBroadcast(new Intent(BROADCAST).putExtra(BROADCAST, tag));
        }
        leave = () -> {
            tagsInRange.remove(tag);
            sendBroadcast(new Intent(BROADCAST));
        };
        tagsInRange.put(tag, leave);
        handler.postDelayed(leave, LEAVE_DELAY);
    }

    @Override
    public void onDestroy() {
        if (scanner != null) scanner.stopScan(scanCallback);
        for (Runnable leave : tagsInRange.values()) handler.removeCallbacks(leave);
        if (!tagsInRange.isEmpty()) sendBroadcast(new Intent(BROADCAST));
        tagsInRange.clear();
        setEnabled(this, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
