/*
 * Hosts the main booklist screen. onCreate reads a JSON login session from the launching intent,
 * wires the bottom navigation, starts the booklist loader and acts on intent extras for siteload
 * tags, redirects and beacon tags, then shows a rating prompt. The loaded books are kept in
 * booklistItems, and a pending siteload title from readSiteloadTag is matched against them and
 * opened when onLoaded delivers the list. Every screen change goes through replaceFragment under
 * one shared tag, which showStoreCategory and onActivityResult later look up. onResume and onPause
 * pair up the accelerometer listener and, for one app name, the beacon broadcast receiver that
 * enters or leaves lock task mode.
 */
package com.bramelia.android.booklist.Activties;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.booklist.Services.BeaconService;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import unnamed.BookOpener;
import unnamed.Book;
import unnamed.BooklistLoader;
import unnamed.BooklistPages;
import unnamed.DialogUtils;
import unnamed.HomeFragment;
import unnamed.KlibfHomeFragment;
import unnamed.LoginSession;
import unnamed.MotionListener;
import unnamed.MyLibraryFragment;
import unnamed.ProfileFragment;
import unnamed.R;
import com.codemybrainsout.ratingdialog.RatingDialog;
import unnamed.CrashReporter;
import unnamed.SiteloadHelper;
import unnamed.UpdateChecker;
import unnamed.UpdateListener;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.app.ActivityCompat;
import com.google.gson.Gson;

public class BooklistActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * pendingSiteload holds a book title from a siteload tag until the booklist loads, and is null
     * when nothing is pending. appname is the lower-cased app_name and decides whether the beacon
     * receiver is registered in onResume and onPause.
     */
    public String pendingSiteload = null, appname;
    public SensorManager mSensorManager;
    public Sensor accelerometer;
    /**
     * Registered for accelerometer events in onResume and unregistered in onPause; its callback
     * calls checkPidlBrand.
     */
    public MotionListener motionListener;
    public LoginSession loginSession;

    /**
     * Holds the last action mode started through startSupportActionMode so that dismissActionMode
     * can finish it. It is reset to null after dismissal.
     */
    public ActionMode actionMode;

    /**
     * Stays null until the loader reports. onLoaded replaces it, onError sets an empty list only
     * while it is still null, and openMatchingBook returns false while it is null.
     */
    public ArrayList<Book> booklistItems;

    public SwitchCompat beaconSwitch;

    public BooklistLoader booklistLoader;
    /**
     * Set to true by handleSiteloadBook when the siteload tag equals "subscribe", ignoring case.
     */
    public boolean subscribed = false;

    public BottomNavigationView bottomNavigation;

    /**
     * Set by the first BACK press and cleared by a delayed runnable one second later.
     */
    public boolean exitPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        motionListener = new MotionListener();
        // The count passed by the listener is ignored.
        motionListener.setListener(count -> {
            checkPidlBrand();
        });

        // The checker is given button labels, a two-day interval and forced mode before check()
        // runs. Its listener only prints the result and returns true.
        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.setPositiveLabel("Update");
        updateChecker.setNegativeLabel("Remind me");
        updateChecker.setIntervalDays(2);
        updateChecker.setForced(true);
        updateChecker.setListener(new UpdateListener() {
            @Override
            public boolean onUpdateResult(boolean isNetwork, boolean needUpdate, String version) {
                System.out.println("is success=" + isNetwork + " is update available=" + needUpdate + " new version is" + version);
                return true;
            }
        });
        updateChecker.check();
        UpdateChecker.checkNow(this);

        //<editor-fold defaultstate="collapsed" desc="Analytics and portrain-orientation">

        setContentView(R.layout.booklist_activity);

        bottomNavigation = findViewById(R.id.bottom_navigation);

        // Branding by app_name: one build hides the navigation items at positions 0, 2 and 3, and
        // another gets a grey navigation bar.
        if (getResources().getString(R.string.app_name).equalsIgnoreCase("SDK Reader")) {

            bottomNavigation.getMenu().getItem(0).setVisible(false);
            bottomNavigation.getMenu().getItem(2).setVisible(false);
            bottomNavigation.getMenu().getItem(3).setVisible(false);
        } else if (getResources().getString(R.string.app_name).equalsIgnoreCase("PIDL")) {
            bottomNavigation.setBackgroundColor(getResources().getColor(R.color.slowgrey));
        }

        // Stored in lower case, though every comparison against it also ignores case.
        appname = getResources().getString(R.string.app_name).toLowerCase();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        CrashReporter crashReporter = CrashReporter.getInstance();

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Login">
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras holding the login JSON under this key, or
        // getString fails on a null bundle. Every later setup step reads the resulting
        // loginSession, and its userId is stored and handed to analytics and crash reporting.
        String json = bundle.getString("https://api.e-sentral.com/index.php/devlogin/login");
        loginSession = new Gson().fromJson(json, LoginSession.class);
        LoginSession.store(this, loginSession.userId);
        mFirebaseAnalytics.setUserId(loginSession.userId);
        crashReporter.setUserId(loginSession.userId);

        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="SetupUI">
        handleSiteloadBook();

        // The order matters. handleSiteloadBook runs first, and when it imports a book file it
        // removes the tag, so readSiteloadTag then finds no extra and does nothing. handleRedirect
        // runs after setupNavigation, so a redirect page replaces the start fragment.
        setupNavigation();
        setupBooklistLoader();

        handleRedirect();
        handleBeaconTag();
        readSiteloadTag();

        //</editor-fold>
        RatingDialog.Builder builder = new RatingDialog.Builder(this);

        builder.threshold(3.0F);

        builder.session(7);

        // A rating that clears the 3.0 threshold only closes the dialog.
        builder.onThresholdCleared(new RatingDialog.Builder.RatingThresholdClearedListener() {
            @Override
            public void onThresholdCleared(RatingDialog dialog, float rating, boolean thanks) {
                dialog.dismiss();
            }
        });
        RatingDialog ratingDialog = builder.build();
        ratingDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(motionListener);
        // The same app-name check guards registration in onResume. The two checks must stay in
        // step, because unregisterReceiver throws IllegalArgumentException for a receiver that was
        // never registered.
        if (appname.equalsIgnoreCase("kpm"))
            unregisterReceiver(beaconReceiver);

        super.onPause();
    }

    // A second BACK press within one second exits the activity.
    @Override
    public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
            finish();
        } else {
            exitPending = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            // The Handler posts to the main looper. For example, presses at 0 ms and 800 ms exit,
            // while presses at 0 ms and 1200 ms both just show the toast.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request codes are 101 for storage (asked in onStart), 102 for the camera, where a grant
        // opens the scanner, and 103 for location. On denial, shouldShowRequestPermissionRationale
        // chooses the message: a plain alert if the system will still ask again, otherwise a
        // dialog that points the user to the settings screen.
        switch (requestCode) {
            case 101:
                // An empty result array falls into the first branch, so storage takes no action,
                // the same as when it is granted.
                if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogUtils.showAlert(this, getString(R.string.common_sorry), getString(R.string.storage_permission_not_granted));
                    } else {
                        DialogUtils.showSettingsDialog(this, getString(R.string.storage_permission_not_granted),
                                getString(R.string.promote_setting_activity));

                    }
                }
                break;
            case 102:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanner();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        DialogUtils.showAlert(this, getString(R.string.common_sorry), getString(R.string.camera_permission_not_granted));
                    } else {
                        DialogUtils.showSettingsDialog(this, getString(R.string.camera_permission_not_granted),
                                getString(R.string.promote_setting_activity));

                    }
                }
                break;
            case 103:
                if (grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        DialogUtils.showAlert(this, getString(R.string.location_permission_not_granted),
                                getString(R.string.app_name) + getString(R.string.promote_location_permission));
                    } else {
                        DialogUtils.showSettingsDialog(this, getString(R.string.location_permission_not_granted),
                                getString(R.string.app_name) + getString(R.string.promote_location_permission)
                                        + getString(R.string.promote_setting_activity));

                    }
                }
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // SENSOR_DELAY_UI sets the event rate used for the motion listener.
        mSensorManager.registerListener(motionListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

        IntentFilter filter = new IntentFilter("BEACON_TAG_BROADCAST");

        // Passing BeaconService.PERMISSION means only senders that hold that permission can
        // deliver the broadcast.
        if (appname.equalsIgnoreCase("kpm"))
            registerReceiver(beaconReceiver, filter, BeaconService.PERMISSION, null);


        // Reloads the booklist on every resume after the first setup, which gives a pending
        // siteload another chance to match.
        if (booklistLoader != null) booklistLoader.refresh();

        if (beaconSwitch != null) {
            // Keeps the switch in step with the service state, which may have changed while the
            // activity was paused.
            beaconSwitch.setChecked(BeaconService.isEnabled(this));
        }

    }


    @Override
    public void onStart() {
        super.onStart();

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Runs on every onStart until storage is granted. The answer comes back as code 101 in
        // onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 101);
        if (getResources().getString(R.string.app_name).equals("PIDL")) {
        }
    }

    @Override
    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        actionMode = null;
        // Keeps a reference to the new mode so that dismissActionMode can finish it later.
        actionMode = super.startSupportActionMode(callback);
        return actionMode;
    }

    public BooklistActivity() {

    }

    public final BroadcastReceiver beaconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast carrying a tag string pins the app with startLockTask. A broadcast
            // without one leaves lock task mode, but only if it is active.
            String tag = intent.getStringExtra("BEACON_TAG_BROADCAST");
            if (tag != null) {
                Log.d("BooklistActivity", "Broadcast onReceive: received");

                startLockTask();
            } else {
                if (isLockTaskActive()) {
                    stopLockTask();
                }
            }
        }
    };

    public final void checkPidlBrand() {
        boolean isPidl = getResources().getString(R.string.app_name).equalsIgnoreCase("PIDL");
    }

    /**
     * A static entry point that delegates to the given activity's openMatchingBook.
     */
    public static boolean tryOpenBook(BooklistActivity parent, String siteloadToken) {
        return parent.openMatchingBook(siteloadToken);
    }

    /**
     * Compares the token with each title, ignoring case, and opens the first match. For example,
     * "my book" opens a book titled "My Book". It returns false while the list is not loaded or
     * when no title matches, which leaves a siteload pending.
     */
    public final boolean openMatchingBook(String siteloadToken) {
        if (booklistItems == null) return false;

        BookOpener bookOpener = new BookOpener(this, loginSession, null);
        for (Book b : booklistItems) {
            if (b.getTitle().equalsIgnoreCase(siteloadToken)) {
                bookOpener.openBook(b, null);
                return true;
            }
        }
        return false;
    }

    public final void handleRedirect() {
        Bundle args = getIntent().getExtras();
        String redirectType = args.getString("redirect_type");
        String redirectTo = args.getString("redirect_to");
        // Both extras must be present, otherwise the fragment chosen by setupNavigation stays in
        // place.
        if (redirectType != null && redirectTo != null) {
            replaceFragment(BooklistPages.forRedirect(redirectType, redirectTo));
        }
    }

    public final void handleBeaconTag() {
        ///<editor-fold defaultstate="collapsed" desc="Handling Beacon Tag">

        BookDownloadService.BookClickData data = null;
        boolean tag = false;

        Bundle args = getIntent().getExtras();


        // Both extras are read and then removed from the intent, so a later pass over the same
        // intent does not act on them again.
        if (args != null) {
            tag = args.getBoolean("BEACON_TAG_STATE");
            data = new Gson().fromJson(args.getString("TAG_BOOK"), BookDownloadService.BookClickData.class);
            getIntent().removeExtra("BEACON_TAG_STATE");
            getIntent().removeExtra("TAG_BOOK");
        }

        // The beacon flag takes precedence over a tagged book. Only requestCode 0 opens the book;
        // any other code is ignored.
        if (tag) {
            openBeacon();
        } else if (data != null) {
            BookOpener bo = new BookOpener(this, loginSession, null);
            switch (data.requestCode) {
                case 0:
                    bo.openBook(data.book, null);
                    break;
            }
        }

        //</editor-fold>
    }

    // A tag that is not a book file is kept so the matching book opens once the booklist has loaded.
    public final void readSiteloadTag() {


        try {
            String siteLoadGetTag = getIntent().getStringExtra("SITELOAD_TAG");
            // Any failure, including a missing extra, is swallowed by the catch. The first
            // character of the tag is dropped, so "/Title" becomes the pending title "Title".
            if (siteLoadGetTag.contains("pdf") && siteLoadGetTag.contains("epub")) {
            } else {
                getIntent().removeExtra("SITELOAD_TAG");

                pendingSiteload = siteLoadGetTag.substring(1);

            }
        } catch (Exception e) {


        }


    }

    public final void openScanner() {
        Intent intent = new Intent(this, ScannerActivity.class);
        // The session travels as JSON under the same extra key this activity reads its own session
        // from.
        String json = new Gson().toJson(loginSession);
        intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", json);
        startActivity(intent);

    }

    public final void openBeacon() {

        // On unsupported devices the user sees an alert and the beacon screen is not launched.
        if (!BeaconService.isSupported(this)) {
            DialogUtils.showAlert(this, getString(R.string.common_sorry), getString(R.string.common_notsupported));
            return;
        }

        Intent intent = new Intent(this, BeaconActivity.class);
        String json = new Gson().toJson(loginSession);
        intent.putExtra("https://api.e-sentral.com/index.php/devlogin/login", json);
        startActivity(intent);

    }

    public boolean isLockTaskActive() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // From API 23 this reads the lock task state, so both pinned and locked modes count as
        // active. API 21–22 use the older boolean call, and earlier versions report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            return activityManager.isInLockTaskMode();
        } else {


            return false;
        }


    }


    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;

    }

    public boolean getSubscribed() {
        return subscribed;
    }

    public void dismissActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }

    }

    public void setupNavigation() {
        // Returning true marks the tapped item as selected. An unknown id returns false and leaves
        // the selection unchanged.
        bottomNavigation.setOnNavigationItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.navigation_home) {
                showHomeFragment();
                return true;
            }
            if (itemId == R.id.navigation_mylibrary) {
                showMyLibraryFragment();
                return true;
            }
            if (itemId == R.id.navigation_store) {
                showStoreFragment();
                return true;
            }
            if (itemId == R.id.navigation_profile) {
                showProfileFragment();
                return true;
            }
            return false;
        });


        // Picks the start fragment by the isKlibf flag first, then by app name, and falls back to
        // HomeFragment.
        if (getResources().getBoolean(R.bool.isKlibf)) {

            replaceFragment(new KlibfHomeFragment(loginSession.userId));
            return;
        } else if (getResources().getString(R.string.app_name).equalsIgnoreCase("KPM")) {
            replaceFragment(new MyLibraryFragment());

        } else if (appname.equalsIgnoreCase("DBP Digital")) {
            replaceFragment(BooklistPages.newInstance());
        } else {
            replaceFragment(new HomeFragment());
        }


    }


    public final void handleSiteloadBook() {

        try {
            String siteLoadGetTag = getIntent().getStringExtra("SITELOAD_TAG");
            // A tag that mentions pdf or epub is treated as a book file: it is removed from the
            // intent and imported, and a failed import shows an error toast instead. A missing tag
            // throws NullPointerException, which the outer catch swallows.
            if (siteLoadGetTag.contains("pdf") || siteLoadGetTag.contains("epub")) {
                getIntent().removeExtra("SITELOAD_TAG");
                try {
                    SiteloadHelper.importBook(BooklistActivity.this, siteLoadGetTag, loginSession);
                    Toast.makeText(BooklistActivity.this, "Book has been successfully added to My Library.", Toast.LENGTH_LONG).show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(BooklistActivity.this, "Failed to add book. Book might be corrupted.", Toast.LENGTH_LONG).show();
                }
            }

            if (siteLoadGetTag.equalsIgnoreCase("subscribe")) {

                setSubscribed(true);
            }


        } catch (Exception e) {

        }

    }

    public final void setupBooklistLoader() {
        // <editor-fold defaultstate="collapsed" desc="BooklistLoader">

        BooklistLoader.Callback booklistLoaderListener = new BooklistLoader.Callback() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadFinish() {

            }

            @Override
            public void onLoaded(ArrayList<Book> booklistItems) {
                // A null list is only logged. Otherwise the list is stored and the pending title
                // is tried; if no title matches it stays pending for the next onLoaded, for
                // example after the refresh in onResume. The public callback, if set, is notified
                // afterwards.
                if (booklistItems == null) {

                    Log.d("BooklistActivity", "onSuccess: booklist_items is null");
                } else {
                    BooklistActivity.this.booklistItems = booklistItems;
                    if (getPendingSiteload() != null) {
                        if (tryOpenBook(BooklistActivity.this, getPendingSiteload())) {
                            setPendingSiteload(null);
                        }
                    }
                    if (callback != null) callback.onLoaded(booklistItems);
                }

            }

            @Override
            public void onError(String message) {
                // An empty list replaces null so that openMatchingBook sees a loaded but empty
                // list. A list from an earlier successful load is kept.
                if (BooklistActivity.this.booklistItems == null)
                    BooklistActivity.this.booklistItems = new ArrayList<>();
                if (callback != null) callback.onError(message);
            }
        };

        booklistLoader = new BooklistLoader(this, loginSession, booklistLoaderListener);
        // Loading starts immediately, using the session parsed in onCreate.
        booklistLoader.load();

        //</editor-fold>
    }


    public void showHomeFragment() {
        replaceFragment(new HomeFragment());
    }

    public void showMyLibraryFragment() {
        replaceFragment(new MyLibraryFragment());
    }

    public void showStoreFragment() {
        replaceFragment(BooklistPages.newInstance());
    }

    public void showStoreCategory(String category) {
        // Every fragment shares the "current_fragment" tag. When a BooklistPages fragment is
        // already shown, the call returns early and the category is not applied.
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("current_fragment");
        if (currentFragment instanceof BooklistPages) return;

        replaceFragment(BooklistPages.forStoreCategory(category));
    }

    public void showBookCategory(String category) {
        boolean isWhiteLabel = getResources().getBoolean(R.bool.isWhiteLabel);
        replaceFragment(BooklistPages.forBookCategory(category));
    }


    public final void showProfileFragment() {
        Bundle bundle = new Bundle();
        // userId must parse as an int, otherwise Integer.parseInt throws NumberFormatException.
        bundle.putInt("UID", Integer.parseInt(loginSession.userId));
        bundle.putString("LOGIN_KEY", loginSession.loginKey);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        replaceFragment(fragment);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("Location requestCode: " + requestCode + "  , resultCode : " + resultCode + "  , data : " + data);
        // Only successful results that carry data are handled. Code 105 is ignored, and other
        // codes go to the tagged fragment cast to MyLibraryFragment; a fragment of another type is
        // only logged.
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == 105) {
            } else {
                try {
                    ((MyLibraryFragment) getSupportFragmentManager().findFragmentByTag("current_fragment")).onActivityResult(requestCode, resultCode, data);

                } catch (ClassCastException ce) {
                    Log.d("BooklistActivity", "onActivityResult: current fragment is not BoolistFragmentMyLibrary");
                }


            }
        }
    }

    private String getPendingSiteload() {
        return pendingSiteload;
    }

    private void setPendingSiteload(String pendingSiteload) {
        this.pendingSiteload = pendingSiteload;
    }

    //<editor-fold defaultstate="collapsed" desc="API">

    public void replaceFragment(Fragment fragment) {
        // Every replacement uses the "current_fragment" tag so that later lookups find the visible
        // fragment, and it is added to the back stack. commit() runs asynchronously and throws
        // IllegalStateException if it is called after the activity state has been saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.replace(R.id.booklist_activity_content, fragment, "current_fragment");
        transaction.addToBackStack(null);
        transaction.commit();  //Commit the transaction
    }

    public void styleToolbar(Toolbar toolbar) {
        // Only the build with this exact app name gets the gradient background; other toolbars are
        // left untouched.
        boolean isPidl = getResources().getString(R.string.app_name).equals("PIDL");

        if (isPidl) {
            toolbar.setBackground(getResources().getDrawable(R.drawable.grad1));
        }
    }

    //</editor-fold>

    public BooklistLoader.Callback callback;

}
