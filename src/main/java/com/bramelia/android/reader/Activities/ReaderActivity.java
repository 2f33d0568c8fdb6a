/*
 * Shows a book in a paging reader, built from a JSON-encoded book and account passed in the
 * launching intent's extras. onCreate decodes them, builds a ReaderHelper and clears cached files
 * on a background task, then setupReader sets up the bars, gesture detector, toolbar, seek bar and
 * pager in a fixed order and jumps to the saved page after 800 ms. A position is kept in three
 * forms: pager item, seek bar progress and stored page index, with the latter two doubled against
 * the first in two-page mode. Taps in the side strips turn pages and a double tap in the middle
 * shows the bars. Page moves save the position and send analytics events, and seek bar updates
 * also add documents to a Firestore collection.
 */
package com.bramelia.android.reader.Activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.BaseApplication;
import com.bramelia.android.reader.Views.ReaderViewPager;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.TocDialog;
import unnamed.LastPageFragment;
import androidx.core.view.MenuItemCompat;
import unnamed.CrashReporter;
import unnamed.DualPageFragment;
import unnamed.SinglePageFragment;
import unnamed.FirestoreTask;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.EventBuilder;
import androidx.fragment.app.FragmentStatePagerAdapter;
import unnamed.ServerTime;
import unnamed.BaseParams;
import unnamed.Params;
import unnamed.ReaderHelper;
import unnamed.Analytics;
import unnamed.Book;
import unnamed.GuideTooltip;
import unnamed.Animations;
import unnamed.TocItem;
import unnamed.TooltipFactory;
import unnamed.SearchQuery;
import unnamed.Toaster;
import unnamed.SearchHelper;
import unnamed.ChapterItem;
import unnamed.GuideStore;
import unnamed.PageTransformer;
import androidx.core.view.GestureDetectorCompat;
import unnamed.BarController;
import unnamed.TextSettingsDialog;
import unnamed.SystemUi;
import com.google.gson.Gson;
import unnamed.Account;
import unnamed.Bools;
import unnamed.Dimens;
import unnamed.Drawables;
import unnamed.Ids;
import unnamed.Layouts;
import unnamed.Menus;
import unnamed.Strings;

public class ReaderActivity extends AppCompatActivity {
    
    /*** Fields ***/
    
    public static String BOOK_KEY = "TAG_BOOK";
    /**
     * Bundle key for the JSON-encoded Account. BOOK_KEY above holds the JSON-encoded Book in the
     * same bundle.
     */
    public static String USER_KEY = "TAG_USER";
    /**
     * Bundle key for a boolean. When it is true, every window focus change triggers
     * enforceLockdown's repeated closing of system dialogs.
     */
    public static String LOCKDOWN_KEY = "TAG_LOCKDOWN";
    
    /**
     * Decodes the book and account strings from the intent bundle in onCreate.
     */
    public final Gson jsonParser = new Gson();
    
    /**
     * Set in onCreate. Most later methods read book and user.id without null checks, so both must
     * be decoded before setup runs.
     */
    public Book book;
    public Account user;
    
    /**
     * Overlay covering the reader while it loads. It is found lazily by showLoading and loadCover
     * and animated again when leaving in onBackPressed.
     */
    public View loadingLayout;
    
    /**
     * Created in setupBars and null before then, which is why every hide and show call checks it
     * first.
     */
    public BarController barController;
    /**
     * Set only by showGuide. It is dismissed when the menu is shown by a double tap and on
     * configuration changes.
     */
    public GuideTooltip guideTooltip;
    
    public ImageView loadingCover;
    public ReaderViewPager viewPager;
    
    /**
     * Built in setupControls and attached in setupViewPager, so setupControls has to run first, as
     * it does in setupReader.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    
    /**
     * Kept so goToPage can switch it out of placeholder mode once the saved page has been reached.
     */
    public ReaderPagerAdapter pagerAdapter;
    
    public SearchView searchView;
    /**
     * Holds the text of the last search result chosen in the toolbar search.
     */
    public String searchText;
    public boolean pageFlag;
    
    /**
     * Null until setupReader runs. dispatchTouchEvent catches the resulting NullPointerException
     * for touches that arrive earlier.
     */
    public GestureDetectorCompat gestureDetector;
    
    /**
     * Built on the background task in onCreate and read on the main thread from setupReader
     * onward.
     */
    public ReaderHelper readerHelper;
    
    public TextView pageLabel;
    public SeekBar pageSeekBar;
    
    /**
     * Created on demand from the TTS menu item and stopped and shut down in onDestroy.
     */
    public TextToSpeech tts;
    
    public boolean lockdown = false;
    
    /**
     * Kept so a back press in the exiting phase can cancel the load if it is still running.
     */
    public AsyncTask loadTask;
    /**
     * Set by the delayed runnable in onBackPressed so that the second call leaves the activity
     * instead of animating again.
     */
    public boolean exiting;
    
    /**
     * Set to true when a tap is used to turn a page or show the menu, and reset to false at the
     * start of every single tap.
     */
    public boolean doubleTapped;
    
    /**
     * Broadcast at the end of each updateSeekBar call. The static action string is already set
     * when this instance field is built, because static fields are initialised when the class
     * loads.
     */
    public Intent pageChangedIntent = new Intent(ReaderActivity.PAGE_CHANGED_ACTION);
    
    public static String PAGE_CHANGED_ACTION = "com.bramelia.android.reader.Activities.ReaderActivity.PAGECHANGEDBROADCAST";
    /**
     * Used by sendReadingData to add one document per reported page to the "flippings" collection.
     */
    public FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    
    /**
     * Splits the pager into a middle area and edge strips. The left and right strips are sideTouch
     * wide and the top and bottom strips are topTouch tall. For example, with a width of 1080 and
     * sideTouch 100, a tap at x=50 goes back, a tap at x=1000 goes forward, and a double tap at
     * x=540 shows the menu.
     */
    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            
            float viewWidth = viewPager.getWidth();
            float viewHeight = viewPager.getHeight();
            
            float sideTouch = getResources().getDimension(Dimens.reader_sidetouch);
            float topTouch = getResources().getDimension(Dimens.reader_toptouch);
            
            float x = e.getX();
            float y = e.getY();
            
            // The inequalities are strict, so a double tap exactly on a strip boundary or inside
            // any edge strip does nothing.
            if ( x > sideTouch && x < viewWidth - sideTouch && y > topTouch && y < viewHeight - topTouch ) {
                
                showMenu();
                doubleTapped = true;
            }
            
            return super.onDoubleTap(e);
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            
            doubleTapped = false;
            
            // In scroll mode taps never turn pages. They only fall through to the default
            // handling.
            if (readerHelper.isScrollMode()) {
                return super.onSingleTapUp(e);
            }
            
            float viewWidth = viewPager.getWidth();
            float viewHeight = viewPager.getHeight();
            
            float sideTouch = getResources().getDimension(Dimens.reader_sidetouch);
            float topTouch = getResources().getDimension(Dimens.reader_toptouch);
            
            float x = e.getX();
            float y = e.getY();
            
            // Only the left strip between the top and bottom strips turns back, so taps in the
            // corners are ignored.
            if ( x < sideTouch && y > topTouch && y < viewHeight - topTouch ) {
                
                goToPreviousPage();
                doubleTapped = true;
                // The same event object then reaches super.dispatchTouchEvent, because the
                // listener returns false, so views receive a cancel instead of an up and don't
                // also treat the edge tap as a click.
                e.setAction(MotionEvent.ACTION_CANCEL);
                
            } else if ( x > viewWidth - sideTouch && y > topTouch && y < viewHeight - topTouch) {
                
                goToNextPage();
                doubleTapped = true;
                e.setAction(MotionEvent.ACTION_CANCEL);
            }
            
            return super.onSingleTapUp(e);
        }
        
        // Helpers
        
        public void goToNextPage() {
            
            // In dual page mode the pager moves one item. Otherwise the page navigator turns a
            // page first, and the pager advances to the next item only when nextPage returns
            // false. If pageNavigator is null, nothing happens.
            try {
                
                if (readerHelper.isDualPage()) {
                    
                    // Dual page mode
                    if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    }
                    
                }
                else {
                    
                    // Paginated mode
                    if (pageNavigator != null) {
                        // The end check keeps setCurrentItem within the adapter's range, which
                        // includes the end page slot when it is shown.
                        if (pageNavigator.nextPage(true) == false) {
                            if (viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true); // Go to next ViewPager page
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                
                // Any failure, such as a missing adapter, is recorded and the tap is dropped
                // instead of crashing the activity.
                CrashReporter.getInstance().recordException(e);
            }
        }
        
        /**
         * Mirrors goToNextPage. previousPage is tried first and the pager steps back only when it
         * returns false and the current item is above 0.
         */
        public void goToPreviousPage() {
            
            try {
                
                if (readerHelper.isDualPage()) {
                    
                    // Dual page mode
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                    }
                }
                else {
                    
                    // Paginated mode
                    if (pageNavigator != null) {
                        if (pageNavigator.previousPage(true) == false) {
                            if (viewPager.getCurrentItem() > 0) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true); // Go to previous ViewPager page
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                
                CrashReporter.getInstance().recordException(e);
            }
        }
        
        /**
         * Shows the bars and dismisses the first-run guide tooltip, since the tooltip's hint is to
         * double tap.
         */
        public void showMenu() {
            
            if (barController != null) {
                barController.show();
            }
            
            if (guideTooltip != null) {
                guideTooltip.dismiss();
            }
        }
    }
    
    
    /*** Overriding of activity events ***/

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        
        try {
            // When the gesture detector reports the event as handled, normal dispatch to the views
            // is skipped. The catch covers touches that arrive before setupReader has created the
            // detector.
            return gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
        }
        catch (NullPointerException e) {
            
            CrashReporter.getInstance().recordException(e);
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        
        // Back works in two phases. The first press animates the loading layout. After 400 ms it
        // sets exiting, hides the pager and calls this method again, which cancels the load task
        // and leaves. Several presses within those 400 ms each queue their own delayed call.
        if (exiting) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            
            // Leaving reader
            super.onBackPressed();
        }
        else {
            
            // Show loading layout again, then go back once it is done
            Animations.animate(loadingLayout, Animations.LEFT,200);
            
            // The Handler is bound to the main thread's looper because this runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
    
                    exiting = true;

                    if (viewPager != null) viewPager.setVisibility(View.GONE);
                    onBackPressed();
                }
            }, 400);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Two-page mode depends on orientation, so the page count and position change on rotation.
        // The reset delay rebuilds the pages and returns to the saved page.
        super.onConfigurationChanged(newConfig);

        // Dismiss guide tooltip
        if (guideTooltip != null) {
            guideTooltip.dismiss();
        }

        // Delay processes
        setResetDelay(800);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseApplication)getApplication()).setCurrentActivity(this);

        // Inflate layout
        setContentView(Layouts.reader_activity);

        // Get bundle
        Bundle bundle = getIntent().getExtras();
        // Without extras the activity finishes at once, and the return skips all remaining setup.
        if (bundle == null) {

            Toast.makeText(this, "Error 001: Bundle is empty",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // The book id is attached to crash reports so that later recorded exceptions can be linked
        // to the book.
        CrashReporter crashReporter = CrashReporter.getInstance();
        
        // Extract book and user from bundle
        user = jsonParser.fromJson(bundle.getString(USER_KEY), Account.class);
        
        book = jsonParser.fromJson(bundle.getString(BOOK_KEY), Book.class);
        crashReporter.setCustomKey("book_id",book.getId());

        // Extract lockdown from bundle
        lockdown = bundle.getBoolean(LOCKDOWN_KEY,false);

        // Load book cover
        if ( book != null ) loadCover(book.getCoverFile());
        
        // Perform processing in background thread
        loadTask = new AsyncTask<String, Integer, String>() {
            
            @Override
            public String doInBackground(String... params) {
                try {
                    // Create ReaderHelper
                    readerHelper = new ReaderHelper(ReaderActivity.this, book, user);
                    
                    // Delete temp files
                    clearCache();
    
                    return null;
                }
                catch (Exception e) {
    
                    CrashReporter.getInstance().recordException(e);
                    e.printStackTrace();
                    return e.getMessage();
                }
            }
    
            @Override
            public void onPostExecute(String errorString) {
    
                // On error the message is shown and the activity finishes. Otherwise the UI setup
                // continues on the main thread.
                if (errorString != null) {
    
                    Toast.makeText(ReaderActivity.this, errorString + ": (ReaderActivity)", Toast.LENGTH_LONG).show();
                    finish();
                }
                else {
    
                    // Proceed with setup
                    setupReader();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Stopping before shutdown ends any speech in progress before the engine is released. The
     * cache is cleared after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        
        // Destroy TTS
        if (tts != null) {
            
            tts.stop();
            tts.shutdown();
        }
        
        super.onDestroy();
        
        // Delete temp files
        clearCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set home button
        final View decor = getWindow().getDecorView();
        // A resource flag decides whether the system navigation is hidden each time the reader
        // resumes.
        if ( getResources().getBoolean(Bools.hideHomeButton) ) SystemUi.hideNavigation(decor);
        
        Analytics tracker = ((BaseApplication)getApplication()).getAnalytics();
        tracker.setScreenName("Reader");
        
        // Custom dimensions 1, 2, 3 and 5 carry the user id, book id, app name and book category.
        // trackPageChanged uses the same slots.
        BaseParams<Params> params = new Params();
        params.setCustomDimension(1,user.id);
        params.setCustomDimension(2,book.getId());
        params.setCustomDimension(3, getString(Strings.app_name));
        params.setCustomDimension(5,book.getCategory());
        
        tracker.send(params.build());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Lockdown is applied again on every focus gain and every focus loss.
        enforceLockdown();
    }
    
    
    /*** Accessors ***/
    
    public int getSavedPage() {
        
        // The stored value is a single-page index. In two-page mode it is halved to a pager item,
        // so a stored 7 gives floor(3.5) = 3.
        int savedId = readerHelper.loadPageIndex(this, user.id);
        if (isTwoPageMode()) {
            savedId = (int)Math.floor(savedId / 2f);
        }
        
        return savedId;
    }
    
    /**
     * Returns true only for dual-page books outside scroll mode, depending on the stored setting.
     * Settings 1 and 4 pair pages in landscape, 2 pairs them in portrait, 3 always pairs them, and
     * any other value never does.
     */
    public boolean isTwoPageMode() {
        
        if (readerHelper.isScrollMode()) return false;
        
        if (!readerHelper.isDualPage()) return false;

        int twoPageMode = readerHelper.getTwoPageMode(this);
        
        switch (twoPageMode) {
            case 1:
            case 4:
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            case 2:
                return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            case 3:
                return true;
        }
        
        return false;
    }
    
    /**
     * A zero delay still refreshes the adapter and reloads the saved page through setResetDelay.
     */
    public void cancelReset() {
        setResetDelay(0);
    }
    
    /**
     * Set by setResetDelay and set back to 0 by resetTask once that many milliseconds have passed.
     */
    public int resetDelay = 0;
    public final Handler resetHandler = new Handler();
    public final Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            resetDelay = 0;
        }
    };
    
    //Logs page changed
    public void trackPageChanged()
    {
        // Sends one "Page Changed" event labelled with the book id, using the same custom
        // dimensions as the screen view in onResume.
        Analytics track = ((BaseApplication)getApplication()).getAnalytics();
        EventBuilder event = new EventBuilder();
        event.setCategory("Reader Statistics");
        event.setAction("Page Changed");
        event.setLabel(book.getId());
        event.setCustomDimension(1,user.id);
        event.setCustomDimension(2,book.getId());
        event.setCustomDimension(3, getString(Strings.app_name));
        event.setCustomDimension(5,book.getCategory());
        
        track.send(event.build());
    }
    
    /*** Navigation controls ***/
    
    public final void setupControls() {
    
        // Toc
        final ImageButton tocButton = findViewById(Ids.reader_imageButton_toc);
        // The dialog is given the tapped button as its anchor.
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    
                TocDialog.newInstance(v).show(getSupportFragmentManager(),"");
            }
        });
    
        // Page label
        pageLabel = findViewById(Ids.reader_textView_seekbar);
    
        // Page seek bar
        pageSeekBar = findViewById(Ids.reader_seekbar);
    
        // In dual page mode the seek bar counts single pages from 0. One more slot is added for
        // the end page when the app isn't white-label and the book shows its end page. For
        // example, 20 pages with an end page give a maximum of 20 and a label such as "1 / 21".
        if (readerHelper.isDualPage()) {
        
            int max = readerHelper.getPageCount() - 1;
        
            if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden()) {
                max += 1;
            }
        
            pageSeekBar.setMax(max);
            // The saved pager item is scaled back to a single page, so in two-page mode item 3
            // puts the progress at 6 and shows "7 / 21".
            pageSeekBar.setProgress(getSavedPage() * (isTwoPageMode() ? 2 : 1));
    
            int currentProgress = pageSeekBar.getProgress() + 1;
            int totalProgress = pageSeekBar.getMax() + 1;

            pageLabel.setText(currentProgress + " / " + totalProgress);
        
            // Adds a Firestore document for the starting page as soon as the controls are built.
            sendReadingData(user.id, readerHelper.getBookId(), String.valueOf(currentProgress), String.valueOf(totalProgress));

            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    
                    // This runs for drags and for the programmatic updates in onPageSelected
                    // alike. Each change, including each step of a drag, rewrites the label and
                    // adds a Firestore document.
                    int currentProgress = progress + 1;
                    int totalProgress = seekBar.getMax() + 1;
            
                    pageLabel.setText(currentProgress + " / " + totalProgress);

                    sendReadingData(user.id, readerHelper.getBookId(), String.valueOf(currentProgress), String.valueOf(totalProgress));
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
            
                }
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A progress equal to the page count is the end page slot, so the pager jumps
                    // straight to that item number without animation.
                    if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden() && seekBar.getProgress() == readerHelper.getPageCount()) {
                
                        viewPager.setCurrentItem(seekBar.getProgress(), false);
                    }
                    else {
                
                        // Other positions are halved in two-page mode and passed to goToPage
                        // without forcing. Because it isn't forced, goToPage ignores a release on
                        // the page already saved.
                        int progress = seekBar.getProgress() / ( isTwoPageMode() ? 2 : 1);
                        goToPage(progress, false);
                    }
                }
            });
        }
        else {
    
            // In paginated mode the seek bar indexes the pages of all chapters.
            int max = readerHelper.getChapters().size() - 1;
        
            // In paginated mode the maximum is the last index of the chapter page list, plus one
            // extra slot for the end page under the same white-label and end-page conditions.
            if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden()) {
                max += 1;
            }
    
            pageSeekBar.setMax(max);
            // The progress isn't moved here. The label shows the raw progress and maximum, without
            // the +1 that updateSeekBar later adds.
            pageSeekBar.setProgress(pageSeekBar.getProgress());
        
            pageLabel.setText(pageSeekBar.getProgress() + " / " + pageSeekBar.getMax());
        
            pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            
                    // Only user drags update the label here. Programmatic progress comes from
                    // updateSeekBar, which writes its own label.
                    if (fromUser) {
                        pageLabel.setText(progress + " / " + seekBar.getMax());
                    }
                }
        
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
            
                }
        
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
            
                    // Releasing on the extra end slot, whose index equals the chapter list size,
                    // moves the pager straight to that item.
                    if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden() && seekBar.getProgress() == readerHelper.getChapters().size()) {
                
                        viewPager.setCurrentItem(seekBar.getProgress(), true);
                    }
                    else {
                
                        // A page jump goes to its chapter and the page's fraction there.
                        ChapterItem item = readerHelper.getChapters().get(seekBar.getProgress());
                        // Every other position is looked up in the chapter page list and goes to
                        // that entry's pager item at its stored fraction.
                        goToPageWithFraction(item.page, item.fraction);
                    }
                }
            });
        }
    
        pageChangeListener = new ViewPager.OnPageChangeListener() {
    
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
            }
        
            @Override
            public void onPageSelected(int position) {

                // Converts the pager item back to a single page index before saving, so item 3
                // becomes page 6 in two-page mode and getSavedPage halves it back to 3.
                int pageId = position * (isTwoPageMode() ? 2 : 1);
        
                // Set progress
                if (readerHelper.isDualPage())
                    pageSeekBar.setProgress(pageId);
        
                readerHelper.savePageIndex(ReaderActivity.this, user.id, pageId);
        
                // Hide bars once loaded
                if (loading && barController != null) {
            
                    barController.hide();
                }
    
                pageFlag = false;
                trackPageChanged();
            }
        
            @Override
            public void onPageScrollStateChanged(int state) {
        
                // In non-dual mode, touch is blocked while the pager settles.
                if (!readerHelper.isDualPage() && state == ViewPager.SCROLL_STATE_SETTLING) {
                    viewPager.setDisableTouch(true);
                }
                else {
                    viewPager.setDisableTouch(false);
                }
            }
        };
    }
    
    
    /*** Setup ***/
    
    public final void setupReader() {
        
        // Reload the cover once the book path is available
        String path = readerHelper.getBookPath(this, user);
        // Reloads the cover with no file, which makes loadCover fall back to the helper's cover
        // file now that the helper exists. path itself is used only for this null check.
        if (path != null) {
            loadCover(null);
        }
        
        // Apply orientation setting
        if (readerHelper.getOrientation(this) == 1) {
            
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else if (readerHelper.getOrientation(this) == 2) {
            
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        
        // Bars come first so that later code can hide and show them. setupControls has to come
        // before setupViewPager because it creates the page change listener that the pager
        // attaches.
        setupBars();
        
        // Setup gesture detector
        gestureDetector = new GestureDetectorCompat(this, new ReaderActivity.TouchGestureListener());
        
        setupToolbar();
        setupControls();
        setupViewPager();
        
        // After 800 ms the saved page is opened with force, which also loads the stored fraction
        // and replaces the placeholder fragments with real pages.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                goToPage(getSavedPage(),true);
            }
        }, 800);
    }
    
    public final void setupBars() {
        
        barController = new BarController(this, getWindow().getDecorView(), 6);
        barController.setup();
        
        // Access bars
        final View topBar = findViewById(Ids.reader_layout_topBar);
        final View bottomBar = findViewById(Ids.reader_layout_bottomBar);
        
        // Hide status bar elements and fit to system windows if needed
        if ( SystemUi.hasNavigationBar(this) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            
            // On API 21 and above, when a navigation bar is present, the bottom bar is padded by
            // the navigation bar's height.
            findViewById(Ids.reader_layout_bottomBarLayout).setPadding(0,0,0,
                    SystemUi.getNavigationBarHeight(this));
            
            bottomBar.getAlpha();
        }
        
        // Set listener to animate bars
        barController.setListener(new BarController.Listener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Hiding also clears and collapses the search field, so no query stays open once
                // the bars are gone.
                if (visible) {
                    Animations.animate(topBar, Animations.TOP, 200);
                    Animations.animate(bottomBar, Animations.BOTTOM, 200);
                }
                else {
                    if (searchView != null) {
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }
                    
                    Animations.animateVisibility(topBar, Animations.TOP, 200, false);
                    Animations.animateVisibility(bottomBar, Animations.BOTTOM, 200, false);
                }
            }
        });
    }
    
    public final void setupToolbar() {
        
        // Setup top bar
        Toolbar toolbar = findViewById(Ids.reader_toolbar);
        
        // Setup menu
        toolbar.inflateMenu(Menus.reader_menu);
        // The back arrow runs the same two-phase exit as the system back button.
        toolbar.setNavigationIcon(Drawables.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setTitle(readerHelper.getTitle());
        toolbar.setSubtitle(readerHelper.getSubtitle());
        
        // Text settings are offered only for paginated books.
        if (readerHelper.isDualPage()) {
            // Hide text settings button
            Menu menu = toolbar.getMenu();
            menu.findItem(Ids.reader_menu_textSettings).setVisible(false);
        }
        
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                
                int itemId = item.getItemId();
                // Handles text settings first. Any other item, or the TTS item on a book with TTS
                // disabled, returns false to leave the item unhandled.
                if (itemId == Ids.reader_menu_textSettings) {
                    // Show text settings
                    TextSettingsDialog.newInstance(findViewById(Ids.reader_menu_textSettings)).show(getSupportFragmentManager(),"");
                    return true;
                }
                else if (!book.isTtsEnabled() || itemId != Ids.reader_tts) {
                    return false;
                }
                
                // Create TTS
                if (tts != null) tts.shutdown();
                // Each TTS click shuts down any earlier engine and makes a new one. Speech starts
                // only after a successful init with US English data available. Otherwise a toast
                // explains the failure.
                tts = new TextToSpeech(ReaderActivity.this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        
                        if (status == TextToSpeech.SUCCESS) {
                            
                            int result = tts.setLanguage(Locale.US);
                            
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Toaster.show("Language not supported");
                            }
                            else {
                                onTtsReady();
                            }
                        }
                        else {
                            Toaster.show("Initialization failed");
                        }
                    }
                });
                return true;
            }
        });
        
        // Hide search unless in dual page mode
        if (!readerHelper.isDualPage()) {
            // The search item is hidden for paginated books, so search is used only in dual page
            // mode.
            Menu menu = toolbar.getMenu();
            menu.findItem(Ids.reader_menu_search).setVisible(false);
        }
        
        // Setup search function
        searchView = (SearchView)MenuItemCompat.getActionView(toolbar.getMenu().findItem(Ids.reader_menu_search));
        // The suggestion dropdown gets a white background if the search field's text view is
        // found.
        AppCompatAutoCompleteTextView editText = searchView.findViewById(Ids.search_src_text);
        if (editText != null) {
            editText.setDropDownBackgroundResource(android.R.color.white);
        }
        
        // A chosen result stores its text and opens its page at fraction 0.
        SearchHelper.setup(this, searchView, new SearchHelper.Listener() {
            @Override
            public void onResult(SearchQuery query) {
                
                searchText = query.text;
                goToPageWithFraction(query.page, 0);
            }
        });
    }
    
    public final void setupViewPager() {
        
        // Setup view pager and add listener
        viewPager = findViewById(Ids.reader_viewpager);
        // The adapter starts in loading mode and returns blank placeholder fragments until
        // goToPage calls finishLoading.
        pagerAdapter = new ReaderPagerAdapter(getSupportFragmentManager(),readerHelper.getPageCount(), readerHelper.isDualPage(), true);
        
        viewPager.setAdapter(pagerAdapter);
        
        // Reverse reading direction if needed
        if (readerHelper.isRightToLeft()) {
            // For right-to-left books the layout is forced left-to-right and the whole pager is
            // turned 180 degrees, which mirrors the swipe direction and the page order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                viewPager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            // Simplest hack possible
            viewPager.setRotation(180);
        }
        
        viewPager.addOnPageChangeListener( pageChangeListener);
        
        // Page flips use a PageTransformer with its effect enabled at an amount of 10.
        PageTransformer pageTransformer = new PageTransformer();
        pageTransformer.setEffectEnabled(true);
        pageTransformer.setEffectAmount(10);
        
        // The true argument draws pages in reverse order while they are being transformed.
        viewPager.setPageTransformer(true, pageTransformer);
    }
    
    
    /*** Display guide ***/
    
    public final void showGuide() {
        
        // The guide appears at most once per user. Its flag is cleared before the tooltip is
        // built.
        if (!GuideStore.shouldShow(this, "BOOKLIST_TAG_GUIDE_EREADER", user.id)) {
            return;
        }
        
        // Get decor view and its content view
        FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
        // The temporary anchor is added to the window's content frame so it sits in the centre of
        // the screen.
        final FrameLayout contentView = decorView.findViewById(android.R.id.content);
        
        // Add temporary view
        View v = new View(this);

        // A 15 dp square view, centred on screen, serves as the tooltip's anchor.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,getResources().getDisplayMetrics()),
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        params.gravity = Gravity.CENTER;
        
        v.setLayoutParams(params);
        contentView.addView(v);
        
        // Set flag as disabled
        GuideStore.setShow(this, false, "BOOKLIST_TAG_GUIDE_EREADER", user.id);
        
        // Setup guide
        guideTooltip = TooltipFactory.create(this, v, "Double tap screen to show menu", null);
        
        // Hide bars
        if (barController != null) {
            // The bars are hidden so the tooltip isn't covered while the guide is showing.
            barController.hide();
        }
        
        Handler handler = new Handler();
        // The temporary anchor view is removed after 800 ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                
                contentView.removeView(v);
            }
        }, 800);
    }
    
    
    /*** Helper methods ***/
    
    public final void clearCache() {

        // Delete temp file(s)
        String[] files = fileList();
        // Deletes every file returned by fileList, which is the app's whole private files
        // directory and not only files this activity wrote.
        for (String file : files) {
            deleteFile(file);
        }
    }
    
    /**
     * Adds one document per call with the app name, ids, 1-based page and total as strings, a
     * client time and a server timestamp. The write is asynchronous, and its result is only
     * logged.
     */
    public final void sendReadingData(final String user, final String book, final String page, final String toPage) {
        Log.d("ReaderActivity", "sendReadingDataToFirebase: "+getString(Strings.app_name)+" "+user+" "+book+" "+page+" "+toPage);
        Map<String, Object> data = new HashMap<>();
        data.put("app", getString(Strings.app_name));
        data.put("user_id", user);
        data.put("book_id", book);
        data.put("page_no", page);
        data.put("total_pages", toPage);
        data.put("event_timestamp", new Timestamp(new Date()));
        data.put("server_timestamp", ServerTime.serverTimestamp());
        
        String TAG = "ReaderActivity";
        // add gives the new document an automatically generated id, which the success listener
        // logs.
        FirestoreTask task = firestore.collection("flippings").add(data);
        task.addOnSuccessListener(reference -> {
            Log.d(TAG, "DocumentSnapshot written with ID: " + reference.getId());
        });
        task.addOnFailureListener(e -> {
            Log.d(TAG, "Error adding document", e);
        });
    }
    
    public void enforceLockdown() {
        // Posts the close task at once and again after 100, 300 and 500 ms, so dialogs that open
        // just after a focus change are also closed.
        if ( lockdown ) {

            closeHandler.post(closeDialogsTask);
            closeHandler.postDelayed(closeDialogsTask, 100);
            closeHandler.postDelayed(closeDialogsTask, 300);
            closeHandler.postDelayed(closeDialogsTask, 500);
        }
    }
    
    public final Handler closeHandler = new Handler();
    public final Runnable closeDialogsTask = new Runnable() {
        @Override
        public void run() {
            // Broadcasts ACTION_CLOSE_SYSTEM_DIALOGS and, on API 21 and above, asks
            // ActivityManager to bring this task back to the front.
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                activityManager.moveTaskToFront(getTaskId(), 0);
            }
        }
    };
    
    /**
     * page is a pager item. Without force, a request for the saved item is ignored. With force,
     * the stored fraction is loaded into pageFraction first, and then the adapter leaves loading
     * mode.
     */
    public void goToPage(final int page, boolean force) {
        
        if (page == getSavedPage() && !force) {
            return;
        }
        
        if (force) {
            pageFraction = readerHelper.loadPageFraction(this, user.id);
        }
        
        viewPager.setCurrentItem(page, true);
        
        // getItemPosition returns POSITION_NONE, so this refresh rebuilds every fragment in the
        // pager with the new state.
        if (pagerAdapter != null) {
            pagerAdapter.finishLoading();
            pagerAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * If the target is the current item or a neighbour, its fragment may already exist, so the
     * adapter is refreshed to rebuild it with the new pageFraction. Farther targets are created
     * fresh when the pager reaches them.
     */
    public void goToPageWithFraction(final int page, float fraction) {
        
        try {
            int currentItem = viewPager.getCurrentItem();
            boolean forceUpdate = false;
            
            if (page == currentItem || page == currentItem - 1 || page == currentItem + 1) {
                forceUpdate = true;
            }
            
            pageFraction = fraction;
            
            viewPager.setCurrentItem(page, true);
            
            if (viewPager.getAdapter() != null) {
                if (forceUpdate) {
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }
        }
        catch (Exception e) {
            // Any failure, for example before the pager is set up, is recorded and the jump is
            // dropped.
            CrashReporter.getInstance().recordException(e);
        }
    }
    
    public void openTocItem(TocItem item) {
        
        try {
            // The entry's file name gives a single page index, which toPageIndex turns into a
            // pager item before the unforced jump.
            goToPage(toPageIndex(readerHelper.getPageIndex(item.file.getName())), false);
            viewPager.getAdapter().notifyDataSetChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getBookPath() {
        return readerHelper.getBookPath(this, user);
    }
    
    /**
     * Halves single page indexes in two-page mode, so page 7 becomes item floor(3.5) = 3.
     * Otherwise the index is returned unchanged.
     */
    public int toPageIndex(int i) {
        return isTwoPageMode() ? (int)Math.floor(i / 2f) : i;
    }
    
    /**
     * Does nothing until the pager has an adapter. Otherwise it restarts the reset timer, rebuilds
     * the pages and forces a return to the saved page. The saved page is read before the refresh
     * so that the refresh can't change it.
     */
    public void setResetDelay(int millis) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            resetDelay = millis;
            
            resetHandler.removeCallbacks(resetTask);
            resetHandler.postDelayed(resetTask, resetDelay);
            
            int progress = getSavedPage();
            
            viewPager.getAdapter().notifyDataSetChanged();
            goToPage(progress, true);
        }
    }
    
    /**
     * Runs hideBarsTask on the main thread.
     */
    public final Handler hideHandler = new Handler();
    public final Runnable hideBarsTask = new Runnable() {
        
        @Override
        public void run() {
            
            if (barController != null) {
                barController.hide();
            }
        }
    };
    
    /**
     * Each call cancels the pending hide, so the bars hide one second after the last call.
     */
    public final void scheduleHideBars() {
        
        hideHandler.removeCallbacks(hideBarsTask);
        hideHandler.postDelayed(hideBarsTask, 1000);
    }
    
    /**
     * Reads the text of the current item's first single page, which is the left page in two-page
     * mode. QUEUE_FLUSH replaces any speech already playing.
     */
    public final void onTtsReady() {
        int page = viewPager.getCurrentItem() * (isTwoPageMode() ? 2 : 1);
        tts.speak(readerHelper.getPageText(page), TextToSpeech.QUEUE_FLUSH, null, "page");
    }
    
    
    /*** Interface ***/
    
    public interface PageNavigator {
        
        /**
         * Each method returns false to let the tap handlers move the pager to the neighbouring
         * item.
         */
        boolean previousPage(boolean animate);
        boolean nextPage(boolean animate);
    }
    
    /**
     * While pageNavigator is null, edge taps in paginated mode do nothing.
     */
    public PageNavigator pageNavigator;
    /**
     * Set by goToPage (force) and goToPageWithFraction before the pages are rebuilt.
     */
    public float pageFraction = 0;
    
    /**
     * pageFraction and toPage are the start and end fractions within the chapter at index
     * currentPage. They are mapped to global single pages from that chapter's start page. For
     * example, a chapter starting at 40 with 10 pages, fraction 0.2 and toPage 0.4 gives progress
     * 42 and end 43, shown as "43~44 / total".
     */
    public void updateSeekBar(float pageFraction, int currentPage, float toPage) {
    
        System.out.println("Update seek bar | Current : " + pageFraction + " , chapter : " + currentPage+" , Next : "+toPage);
        
        // Hide bars
        if (loading && barController != null) {
            barController.hide();
        }
    
        int position = 0;
        
        try {
            position = readerHelper.getChapterStartPage(currentPage);
        }
        catch (Exception e) {
            // If the chapter's start page can't be read, the position falls back to the chapter
            // list size.
            position = readerHelper.getChapters().size();
            e.printStackTrace();
        }
    
        // The fraction is saved per user so that a forced goToPage can restore it.
        readerHelper.savePageFraction(this, user.id, pageFraction);
    
        System.out.println("accChapter : " + position + ", total chapter pages : " + readerHelper.getChapterPageCount(currentPage));
        
        int progress;
        int progressEnd;
        
        // For right-to-left books the fractions are counted from the chapter's end. The start is N
        // minus fraction times N, and the end subtracts one more page.
        if (readerHelper.isRightToLeft()) {
            progress = position + (int)Math.floor(readerHelper.getChapterPageCount(currentPage) - ( pageFraction * readerHelper.getChapterPageCount(currentPage) ) );
            progressEnd = position + (int)Math.floor(readerHelper.getChapterPageCount(currentPage) - ( toPage * readerHelper.getChapterPageCount(currentPage) ) - 1);
        }
        else {
            progress = position + (int)Math.floor(pageFraction * readerHelper.getChapterPageCount(currentPage));
            progressEnd = position + (int)Math.floor(toPage * readerHelper.getChapterPageCount(currentPage)) - 1;
        }
        
        pageSeekBar.setProgress(progress);
        // The "~end" part appears only when the end is past the start. Numbers shown are 1-based,
        // and the total is the maximum plus one.
        pageLabel.setText((progress + 1) + (progressEnd > progress ? "~" + (progressEnd+1) : "") + " / " + (pageSeekBar.getMax() + 1));
    
        String total = String.valueOf(pageSeekBar.getMax() + 1);

        // Sends one Firestore document for each single page in the visible range. When the end is
        // below the start, none are sent.
        for (int i = progress; i <= progressEnd; i++) {
            sendReadingData(user.id, readerHelper.getBookId(),String.valueOf(i+1),total);
        }
        trackPageChanged();
        
        sendBroadcast(pageChangedIntent);
    }
    
    
    /*** Page adapter ***/
    
    public class ReaderPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * pageCount is the number of single pages and dualPage selects the fragment type. While
         * loadingPage is true, only placeholders are produced.
         */
        public final int pageCount;
        public final boolean dualPage;
        public boolean loadingPage;
        
        public void finishLoading() {
            loadingPage = false;
        }
        
        public ReaderPagerAdapter(FragmentManager fm, int pageCount, boolean dualPage, boolean loadingPage) {
            super(fm);
            
            this.pageCount = pageCount;
            this.loadingPage = loadingPage;
            this.dualPage = dualPage;
        }
        
        @Override
        public Fragment getItem(int position) {
            
            // While loading, every position gets an empty Fragment, so no page content is built
            // before the saved page is reached.
            if ( loadingPage ) {
                return new Fragment();
            }
            
            // The last position is the end page under the same white-label and end-page conditions
            // that getCount uses.
            if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden() && position == getCount() - 1) {
                
                return new LastPageFragment();
            }
            
            if ( dualPage ) {
                return DualPageFragment.newInstance(position);
            }
            else {
                return SinglePageFragment.newInstance(position);
            }
        }
        
        @Override
        public int getCount() {
            
            // In two-page mode pages are paired and rounded up, so 21 pages give 11 items, or 12
            // with the end page. The count follows isTwoPageMode, so it changes when the
            // orientation does.
            int count = pageCount;
            
            // Update total pages when in two page mode
            if (dualPage && isTwoPageMode()) {
                count = (int)Math.ceil((pageCount / 2f));
            }
            
            if (!getResources().getBoolean(Bools.isWhiteLabel) && !book.isEndPageHidden()) {
                count += 1;
            }
            
            return count;
        }
        
        @Override
        public int getItemPosition(Object object) {
            
            // POSITION_NONE makes every notifyDataSetChanged drop and rebuild all fragments.
            // goToPage and setResetDelay rely on this to apply a new fraction.
            return POSITION_NONE;
        }
    }

    
    /*** Loading ***/
    
    public boolean loading = false;
    
    /**
     * Runs only while the loading layout's X translation is 0. The zero-delay post runs the steps
     * after the current main-thread message, then marks loading done and may show the guide.
     */
    public void showLoading() {

        if ( loadingLayout == null ) {
            loadingLayout = findViewById(Ids.reader_layout_loading);
        }

        if ( loadingLayout.getTranslationX() == 0 ) {

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    loadingCover.setAlpha(1f);
                    Animations.fadeOut(findViewById(Ids.reader_progressbar_loading),50);
                    
                    scheduleHideBars();

                    Animations.animateVisibility(loadingLayout, Animations.LEFT,200,true);
    
                    loading = true;

                    showGuide();
                }
            }, 0);
        }
    }
    
    public final void loadCover(File coverFile) {
        
        // Sets the cover to half alpha, and showLoading raises it to full alpha.
        loadingCover = findViewById(Ids.reader_imageview_loadingCover);
        loadingCover.setAlpha(0.5f);
        
        loadingLayout = findViewById(Ids.reader_layout_loading);
        
        // A null file falls back to the helper's cover, so this form needs readerHelper to exist.
        if (coverFile == null) {
            coverFile = readerHelper.getCoverFile();
        }
        
        // The image is loaded only if the file exists. Errors while loading are printed and the
        // layout's current image is kept.
        if (coverFile != null && coverFile.exists()) {
            // Load the local cached image if available
            try {
                loadingCover.setImageURI(Uri.fromFile(coverFile));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
