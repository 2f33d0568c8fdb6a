/*
 * Shows the beacon tag currently in range and lets the user turn scanning on or off and open that
 * tag in ElibActivity. onCreate reads the login session JSON and seeds tag from
 * BeaconService.tagInRange. After that, the receiver updates tag from the service's broadcasts
 * while the activity is between onResume and onPause.
 */
package com.bramelia.android.booklist.Activties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.bramelia.android.booklist.Services.BeaconService;

import unnamed.LoginSession;
import unnamed.R;

public class BeaconActivity extends AppCompatActivity {

    public String sessionJson, tag;
    public SwitchCompat beaconSwitch;
    public TextView tagView;
    public Button openButton;

    public final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String received = intent.getStringExtra(BeaconService.BROADCAST);
            // Only enter broadcasts carry the tag extra; the service's leave broadcast has none
            // and leaves tag unchanged.
            if (received != null) {
                tag = received;
                showTag();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionJson = getIntent().getStringExtra(LoginSession.EXTRA);
        setContentView(R.layout.booklist_beacon_activity);
        beaconSwitch = findViewById(R.id.booklist_beacon_switch);
        tagView = findViewById(R.id.booklist_beacon_tag);
        openButton = findViewById(R.id.booklist_beacon_open);
        // Starts from the persisted flag that BeaconService sets when started and clears when
        // destroyed; toggling starts or stops the service.
        beaconSwitch.setChecked(BeaconService.isEnabled(this));
        beaconSwitch.setOnCheckedChangeListener((button, checked) -> BeaconService.setScanning(this, checked));
        openButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ElibActivity.class);
            intent.putExtra(LoginSession.EXTRA, sessionJson);
            // showTag keeps this button disabled while tag is null, so a tag is passed on.
            intent.putExtra("elibUrlFromBeacon", tag);
            startActivity(intent);
        });
        tag = BeaconService.tagInRange;
        showTag();
    }

    public void showTag() {
        tagView.setText(tag == null ? getString(R.string.booklist_beacon_no_tag) : tag);
        openButton.setEnabled(tag != null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with BeaconService.PERMISSION so only senders holding it reach this receiver;
        // paired with unregisterReceiver in onPause.
        registerReceiver(beaconReceiver, new IntentFilter(BeaconService.BROADCAST), BeaconService.PERMISSION, null);
    }

    @Override
    public void onPause() {
        unregisterReceiver(beaconReceiver);
        super.onPause();
    }
}
