/*
 * Downloads one purchased book at a time in the background and tracks it with a status value, a
 * notification and a broadcast. Each start on the main thread records the book as pending, marks
 * its status 1 and shows a notification; requests then run one by one on the IntentService worker
 * thread. The worker fetches a download link and key, streams the file to disk and extracts
 * ordinary books; for audio books it loads a section list into the repository. Success sets status
 * 2 and error or cancellation sets status 0, each followed by a broadcast; the static cancel flags
 * let other components stop a running or queued download.
 */
package com.bramelia.android.booklist.Services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.bramelia.android.audio.Model.AudioBooks;
import com.bramelia.android.audio.Model.Sections;
import com.bramelia.android.login.Activities.LoginActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import unnamed.ApiClient;
import unnamed.AudioBookRepository;
import unnamed.BitmapUtils;
import unnamed.Book;
import unnamed.BookApi;
import unnamed.BookStore;
import unnamed.Dimens;
import unnamed.Drawables;
import unnamed.FileUtils;
import unnamed.HttpRequestTask;
import unnamed.LoginSession;
import unnamed.SectionsResponse;
import unnamed.Strings;
import androidx.core.app.NotificationCompat;
import retrofit2.Callback;
import androidx.core.app.NotificationManagerCompat;
import unnamed.CrashReporter;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import retrofit2.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;
import retrofit2.Call;
import com.google.gson.Gson;

/**
 * Extends IntentService, so onStartCommand runs on the main thread for every start while
 * onHandleIntent handles the queued intents one at a time on a single worker thread; fields shared
 * between the two are written from both threads.
 */
public class BookDownloadService extends IntentService {

    /**
     * Ids cancelled while still queued; onHandleIntent checks this list and drops a matching
     * request instead of downloading it. Synchronized because callers add ids from other threads
     * while the worker reads and removes them.
     */
    public static final List<String> cancelledBookIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Polled on every pass of the copy loop in downloadToFile; setting it true makes that loop
     * close its streams and return false. Volatile so a write from another thread is seen by the
     * worker thread.
     */
    public static volatile boolean cancelled = false;
    /**
     * Id of the book whose request the worker thread took last; cancelDownload compares against it
     * to decide between stopping now and queuing the cancellation.
     */
    public static String currentBookId;
    /**
     * Assigned in onStartCommand, so removeDownload and the sections insert need at least one
     * start to have happened first.
     */
    public static AudioBookRepository downloader;
    public NotificationCompat.Builder notificationBuilder;
    public File downloadFile;
    public NotificationManagerCompat notifier;
    /**
     * Added to on the main thread in onStartCommand and removed from on the worker thread, hence
     * the synchronized wrapper.
     */
    public final List<String> pendingBookIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set when the instance is created, so no progress update reaches the notification until three
     * seconds after that.
     */
    public long lastProgressUpdate = System.currentTimeMillis();

    public LoginSession loginInfo;
    public Book book;
    public String baseUrl;
    /**
     * True once a download has ended in success or error; onDestroy reads it to decide whether to
     * raise the cancel flag.
     */
    public boolean finished = false;



    public BookDownloadService() {
        super("Book_Download_Service");
    }

    /**
     * Sends the stored login key to the logout endpoint on the shared AsyncTask pool; the callback
     * clears the session and returns the user to the login screen. Nothing happens if the request
     * gives back a null result.
     */
    public final void logout() {
        final String data = new Uri.Builder()
                .appendQueryParameter("login_key",loginInfo.loginKey)
                .build()
                .getEncodedQuery();

        HttpRequestTask.Callback callback = new HttpRequestTask.Callback() {
            @Override
            public void onResult(final String result, String contentType) {
                // Moves to a fresh thread so that clearing the session and signing out do not run
                // on the thread that delivered the result.
                if (result != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any reply other than "OK" only clears the stored session; an "OK"
                            // reply also clears the analytics and crash-report user ids and signs
                            // out of FirebaseAuth.
                            if (!result.equals("OK")) {
                                LoginSession.clear(getApplicationContext(), loginInfo);
                            } else {
                                CrashReporter crashReporter = CrashReporter.getInstance();
                                LoginSession.clear(getApplicationContext(),loginInfo);
                                FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(null);
                                crashReporter.setUserId(null);
                                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                                mAuth.signOut();
                            }

                            // Do your work for force logging the user out of the app
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the main looper; FLAG_ACTIVITY_NEW_TASK is needed
                                    // because the activity is started from the application
                                    // context, not from an activity.
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(intent);
                                }
                            });
                        }
                    }).start();
                }
            }
        };

        // The encoded query string from the Uri builder is passed as the request data, for example
        // "login_key=abc" for a key of abc.
        new HttpRequestTask(data, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ApiClient.baseUrl + "api/logout"});
    }

    public String getUrlPath(String s){
        return Uri.parse(s).getPath();
    }

    /**
     * Cancels the running download by raising the shared flag, or records the id so the request is
     * skipped when the worker reaches it. Matching is exact and case-sensitive here, unlike the
     * pending-list removal in onDownloadSuccess.
     */
    public static void cancelDownload(String bookId) {
        if (bookId.equals(currentBookId)) {
            Log.e("TAG", "cancelDownload starts");
            cancelled = true;
        } else {
            cancelledBookIds.add(bookId);
        }
    }

    /**
     * Delegates to the repository built in the most recent onStartCommand; before any start the
     * static field is still null.
     */
    public static void removeDownload(String bookId) {
        downloader.delete(bookId);
    }

    /**
     * Marks the run finished so onDestroy leaves the cancel flag alone, drops the id from the
     * pending list and swaps the progress notification for a dismissible "ready" one.
     */
    public void onDownloadSuccess() {
        Log.i("BookDownloadService","success: started...");
        this.finished = true;

        // Removes only the first id that matches, ignoring case, so an id queued twice keeps one
        // entry.
        for(int i = 0; i < pendingBookIds.size();i++){
            if(pendingBookIds.get(i).equalsIgnoreCase(book.getId())){
                pendingBookIds.remove(i);
                break;
            }
        }

        // Status 2 is written only here, after downloadToFile has returned true.
        updateBookStatus(this, 2, loginInfo.userId, book.getId());
        notificationBuilder = createDownloadNotification(book);
        notificationBuilder.setContentText(getString(Strings.booklist_download_ready) );
        notificationBuilder.setSmallIcon(Drawables.ic_download_done_statusbar);
        notificationBuilder.setProgress(0, 0, false); // Removes the progress bar
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
        // The book id parsed as an int is the notification id used for the whole lifecycle of this
        // book, so ids must be numeric or parseInt throws NumberFormatException.
        notifier.cancel(Integer.parseInt(book.getId()));
        notifier.notify(Integer.parseInt(book.getId()),notificationBuilder.build());

        sendDownloadBroadcast();
    }
    /**
     * If the service is destroyed before success or error has set finished, the shared cancel flag
     * is raised so the copy loop in downloadToFile stops at its next check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(finished)
            return;
        cancelled = true;
    }

    /**
     * Handles one queued book on the worker thread. The cancel and finished flags are reset first
     * because the cancel flag is static and may still be true from the previous book.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        try {
            // The cancel flag is static, so this assignment clears it for every instance and
            // caller, not just this one.
            this.cancelled = false;
            this.finished = false;
            Gson gson = new Gson();
            book = gson.fromJson(intent.getExtras().getString("TAG_BOOK"), Book.class);
            currentBookId = book.getId();

            // A book cancelled while queued is not downloaded: its ids are removed from both
            // lists, its status goes back to 0 and its notification is cancelled.
            if (!cancelledBookIds.contains(book.getId())) {
                notificationBuilder = createDownloadNotification(book);
                notifier.notify(Integer.parseInt(book.getId()),notificationBuilder.build());
                requestDownloadLink(); // request the download link
            } else {
                cancelled = true;
                cancelledBookIds.remove(book.getId());
                pendingBookIds.remove(book.getId());
                updateBookStatus(this, 0, loginInfo.userId, book.getId());
                notifier.cancel(Integer.parseInt(book.getId()));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the main thread for each start before the intent is queued. It reads the session and
     * book from the extras, resets the download library and repository, marks the book as queued
     * with status 1, broadcasts, and shows the initial notification. Any failure is printed and
     * swallowed, and the intent is still handed to the base class.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startid) {
        try {
            Gson gson = new Gson();
            loginInfo = gson.fromJson(intent.getExtras().getString("https://api.e-sentral.com/index.php/devlogin/login"), LoginSession.class);
            final Book book = gson.fromJson(intent.getExtras().getString("TAG_BOOK"), Book.class);
            // Only the id is recorded here; the worker thread parses the book again from the same
            // extra in onHandleIntent.
            this.pendingBookIds.add(book.getId());

            // The first initialize call uses defaults; the second applies a config with the
            // library's download database turned off.
            PRDownloader.initialize(getApplicationContext());
            PRDownloaderConfig.Builder configBuilder = PRDownloaderConfig.newBuilder();
            configBuilder.setDatabaseEnabled(false);
            PRDownloaderConfig config = configBuilder.build();
            PRDownloader.initialize(getApplicationContext(), config);

            // Rebuilt on every start, so the static repository always carries the session and book
            // id of the latest start, not of the book the worker is handling.
            downloader = new AudioBookRepository(getApplication(), this.loginInfo.username, book.getId(), loginInfo.loginKey, "abcdefghijklmnopqrstuvwxyz0123456789");
            updateBookStatus(this, 1, loginInfo.userId, book.getId());
            sendDownloadBroadcast();
            NotificationCompat.Builder notificationBuilder = createDownloadNotification(book);
            // The notifier must exist before onHandleIntent runs, because the worker thread uses
            // this instance field to post and update the notification.
            notifier = NotificationManagerCompat.from(this);
            createNotificationChannel();
            notifier.notify(Integer.parseInt(book.getId()),notificationBuilder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Handing the intent to IntentService queues it for onHandleIntent on the worker thread.
        return super.onStartCommand(intent,flags,startid);
    }

    /**
     * Runs a blocking request on the worker thread. The response body is taken as the download URL
     * and the response header as the key for the book file. With a link and no cancellation it
     * goes on to downloadFromUrl; otherwise it shows a toast and ends in onDownloadError.
     */
    public final void requestDownloadLink() {
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("api_signature","abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("username",this.loginInfo.username)
                .appendQueryParameter("book_id", book.getId())
                .appendQueryParameter("login_key",loginInfo.loginKey);

        String data = builder.build().getEncodedQuery();

        String authHeaderName = "Book-Key";
        Log.d("BookDownloadService", "requestLinkz: book_id " + book.getId());
        // "Book-Key" names the response header whose value comes back in the result's header
        // field.
        HttpRequestTask.Result results = HttpRequestTask.request(ApiClient.baseUrl + "api/getbookc",data,authHeaderName);

        String link = null, res = null;
        if (results != null) {
            try {
                Log.d("BookDownloadService", "requestLink: body " + results.body);
                link = results.body;
            }catch (Exception e) {e.printStackTrace();}
            try
            {
                Log.d("BookDownloadService", "requestLink: header received");
                res = results.header;
            }catch (Exception e) {e.printStackTrace();}
        }
        // A link that arrives after cancellation is not used; the run still ends through
        // onDownloadError, which suppresses the error notification while the cancel flag is set.
        if (link != null) {
            if (!cancelled) {
                downloadFromUrl(link, res);
            } else {
                onDownloadError(getString(Strings.common_error_msg));
            }
        } else {
            final String s = res;

            // Each toast in this class is posted on a new HandlerThread's looper, because Toast
            // needs a thread with a Looper and the worker thread of the service has none of its
            // own.
            HandlerThread handlerThread = new HandlerThread("book_id") {};
            handlerThread.start();
            // thread (1)
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (s == null) {
                        Toast.makeText(getApplicationContext(), "Book id (" +s+")"+ ", please deactivate and relogin again.", Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(getApplicationContext(), "Technical error (Book): please contact customer support, or deactivate and relogin again.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Runs whichever branch the toast took, so a missing link always ends with status 0
            // and the partial file removed.
            onDownloadError(getString(Strings.common_error_msg));
        }
    }

    /**
     * Builds the ongoing "downloading" notification. The book's cover file is used if it exists,
     * otherwise a bundled placeholder; either way it is scaled to the large-icon size. Each caller
     * starts from this fresh builder and then changes the text, icon and progress.
     */
    public final NotificationCompat.Builder createDownloadNotification(Book book) {
        File coverDir = new File(FileUtils.getCoverDir(this), book.getId());
        Bitmap cover;
        if (coverDir.exists()) {
            cover = BitmapFactory.decodeFile(coverDir.getPath());
        } else {
            cover = BitmapFactory.decodeResource(getResources(), Drawables.booklist_bookcover);
        }
        // Scales to the large-icon dimension minus 10 pixels on each side; for example a 64 px
        // dimension gives a 54 by 54 bitmap.
        cover = BitmapUtils.scale(cover, getResources().getDimension(Dimens.booklist_notificationicon_large) - 10, getResources().getDimension(Dimens.booklist_notificationicon_large) - 10);

        NotificationCompat.Builder result;
        // The channel id must match the one registered in createNotificationChannel, or the
        // notification will not show on API 26 and later.
        result = new NotificationCompat.Builder(this,"com.bramelia.android");
        result.setLargeIcon(cover);
        result.setSmallIcon(android.R.drawable.stat_sys_download);
        result.setContentTitle(book.getTitle());
        result.setContentText(getString(Strings.common_downloading));
        result.setProgress(0, 0, true);
        result.setOngoing(true);
        result.setAutoCancel(false);
        result.setPriority(NotificationCompat.PRIORITY_MAX);
        // Request code 0 is passed; createContentIntent joins it to the book id to form the
        // PendingIntent request code.
        result.setContentIntent(createContentIntent(book, 0));
        return result;
    }

    /**
     * Free bytes equal block size times available blocks; for example 4096-byte blocks with 1000
     * free give 4,096,000 bytes.
     */
    public final long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }

    /**
     * Broadcasts with no extras; receivers learn only that something changed and must read the
     * status again themselves.
     */
    public final void sendDownloadBroadcast() {
        Intent intent;
        intent = new Intent("com.bramelia.android.Book_Download_Service");
        sendBroadcast(intent);
    }

    /**
     * Takes the URL returned by requestBookFile, calls the sections API on its host and path, and
     * inserts one AudioBooks row per section. The insert happens only when the repository reports
     * that the book can take new rows. The call is asynchronous, so any error is only logged and
     * never reaches the notification or the status.
     */
    public final void fetchSections(String urlPath, String bookId) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        baseUrl = getBaseUrl(urlPath);
        getUrlPath(urlPath);
        // Assigned before getSectionsClient is called, so the static field already holds this
        // URL's scheme and host when that client is obtained.
        ApiClient.sectionsBaseUrl = baseUrl;

        // Get data step here
        ApiClient.getSectionsClient().create(BookApi.class).getSections(urlPath).enqueue(new Callback<SectionsResponse>() {
            @Override
            public void onResponse(Call<SectionsResponse> call, Response<SectionsResponse> response) {
                Log.e("getSectionsss", String.valueOf(getBookStatus(getApplicationContext(), BookDownloadService.this.loginInfo.userId, book.getId())));
                if (response.isSuccessful()) {
                    Timber.i("log: -----------------------------");
                    Timber.d("onResponse: (2)%s", response.body());
                    List<AudioBooks> list = new ArrayList<>();
                    List<AudioBooks> sectionCommaSeperate = new ArrayList<>();

                    List<Sections> responseObj = response.body().getSections();

                    int sizeOfArray = response.body().getSections().size();
                    Log.d("BookDownloadService", "onResponse: size of Json Array Sections -" + sizeOfArray);

                    try {
                        // Uses the static repository from the latest onStartCommand; the book id
                        // passed in comes from the book that was just downloaded.
                        if (downloader.canInsert(bookId)) {
                            for (int count = 0; count < sizeOfArray; count++) {
                                // Each row starts with numeric fields at 0 and a null in the
                                // seventh argument, and stores the section's remote path and local
                                // path as given.
                                list.add(new AudioBooks(bookId, responseObj.get(count).getTitle(), responseObj.get(count).getAudio().getRemotePath(), responseObj.get(count).getAudio().getPath(), 0, 0, null, 0));
                                Timber.d("Finished retrieving all data from api and inserted in database");
                                Log.d("BookDownloadService", "onResponse: Title -" + responseObj.get(count).getTitle());
                                Log.d("BookDownloadService", "onResponse: RemotePath -" + responseObj.get(count).getAudio().getRemotePath());
                                Log.d("BookDownloadService", "onResponse: Path -" + responseObj.get(count).getAudio().getPath());
                                Log.d("BookDownloadService", "onResponse: Final -" + response.isSuccessful());
                            }
                            downloader.insertAll(list);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }

                } else if (response.code() == 401) {
                    Log.e("BookDownloadService", "onResponse ERROR 401 ");
                } else {
                    Log.e("BookDownloadService", "onResponse OTHER RESPONSE ERROR: " + response.errorBody().toString());
                    Log.e("BookDownloadService", "onResponse OTHER RESPONSE ERROR: " + response.raw().message());
                }
            }

            @Override
            public void onFailure(Call<SectionsResponse> call, Throwable t) {
                Log.d("BookDownloadService", "onFailure 2: No Internet Connection!");
            }
        });
    }

    public String getBaseUrl(String s){
        Uri uri = Uri.parse(s);
        String output = uri.getScheme() + "://" + uri.getAuthority();
        return output;
    }


    /**
     * Builds the tap action: it relaunches the app's launch activity in a cleared new task and
     * carries the book and request code as JSON under "TAG_BOOK", plus a "flags" extra.
     */
    public final PendingIntent createContentIntent(Book book,int requestCode) {
        Context context = this;
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        final Gson gson = new Gson();
        intent.putExtra("TAG_BOOK", gson.toJson(new BookClickData(book,requestCode)));
        intent.putExtra("flags","book click");

        // The request code comes from joining strings before parsing, so book id "42" with request
        // code 0 gives "420", which parses to 420; a long id can go past the int range and throw.
        return PendingIntent.getActivity(context, Integer.parseInt(book.getId()+requestCode), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Registers the single notification channel used by every notification here. The display name
     * is chosen from the app name string, with a default when none of the three listed names
     * match. On API levels below 26 nothing is registered.
     */
    public final void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        CharSequence name;
        // Only the channel display name changes with the app name; the channel id stays the same
        // for every app name.
        name = getString(Strings.app_name).equals("bukoo") ? "com.xentralmethods.bukoo"
                : getString(Strings.app_name).equals("PNM e-Reader") ? "com.bramelia.PNMreader"
                : getString(Strings.app_name).equals("Penang ELIB") ? "com.xentralmethods.penangelib"
                : "com.bramelia.android";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String description = "channelDesc";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("com.bramelia.android", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Creates the channel only if it does not exist yet, since an existing channel's
            // importance and behaviour are not changed by a later create.
            if (notificationManager.getNotificationChannel("com.bramelia.android") == null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    /**
     * Passes through to BookStore with the arguments in a different order; this class writes 1
     * when queued, 2 on success and 0 on error or a skipped cancellation.
     */
    public static void updateBookStatus(Context context, int status, String info, String bookId)
    {
        BookStore.setStatus(context, status, bookId, info);
    }
    /**
     * Reads the status that updateBookStatus writes; this class uses it only for log output.
     */
    public static int getBookStatus(Context context,String info, String bookId)
    {
        return BookStore.getStatus(context, bookId, info);
    }
    /**
     * Turns the link into a URL and downloads it to the book's file using the header value as its
     * key. If the link cannot be parsed, the run fails, the user is logged out and a toast is
     * shown when no key came back.
     */
    public final void downloadFromUrl(String urls, final String authHeaderValue) {
        URL url = null;
        try {
            url = new URL(urls);
            Timber.d(urls);
        } catch (Exception e) {
            e.printStackTrace();
            // The trimmed link text itself goes out as the error subtitle of the notification.
            onDownloadError(urls.trim());
            logout();
            HandlerThread handlerThread = new HandlerThread("book_id") {};
            handlerThread.start();
            // thread (2)
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (authHeaderValue == null) {
                        logout();
                        Toast.makeText(getApplicationContext(), "Device id (" +authHeaderValue+")"+ ", please login again. Thank you.", Toast.LENGTH_LONG).show();
                    }
                }
            });

            return;
        }
        try {
            // Html.fromHtml decodes entities in the link, so a body containing "&amp;" yields a
            // URL with "&".
            if (downloadToFile(new URL(Html.fromHtml(url.toString()).toString()), book.getFile(), authHeaderValue)){
                onDownloadSuccess();
            }
            else {
                onDownloadError(getString(Strings.common_error_msg));
            }
        } catch (Exception ex) {
            onDownloadError(getString(Strings.common_error_msg));
            ex.printStackTrace();
            // Toast information
            HandlerThread handlerThread = new HandlerThread("book_id") {};
            handlerThread.start();

            // thread (3)
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Book: (" +book.getId()+"), contact our support or deactivate and relogin again.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Asks the book API for the audio book's file using the given credentials. On a successful
     * response the body is read as a URL string and handed to fetchSections; failures are only
     * logged.
     */
    public void requestBookFile(String path, final String bookId, String clientAESKey, String apiSignature, final File downloadFile)
    {
        Log.i("Status of book : ", String.valueOf(getBookStatus(this, this.loginInfo.userId,bookId)));
        ApiClient.getClient().create(BookApi.class).getBookFile(path,bookId,clientAESKey,apiSignature).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    Timber.i("log: -----------------------------");
                    Timber.d("onResponse: (1)%s", response.body());
                    // Reading body().string() consumes the body, so it can be read only once here.
                    if (response.isSuccessful()) fetchSections(response.body().string(), bookId);
                } catch (IOException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Timber.d("onFailure 1: No Internet Connection!");
                Timber.d("onResponse: Error -%s", (t.getCause() != null ? t.getCause() : t).getMessage());
            }
        });
    }

    /**
     * Clears the target path, connects, checks free space against the reported length, then copies
     * in 8 KB chunks while reporting progress. At end of stream it extracts an ordinary book in
     * place, stores the key, and for audio books starts the section fetch. Returns true only after
     * the stream was fully read; it returns false when space is short or the cancel flag stops the
     * loop.
     */
    public final boolean downloadToFile(URL url, File filepaths, String authHeaderValue) throws IOException {
        downloadFile = filepaths;
        this.downloadFile.mkdirs();

        int count = 0;
        long total = 0;

        try {
            // mkdirs above may have made the target a directory, so it is removed recursively and
            // then deleted, leaving the path free for the FileOutputStream to create a plain file.
            FileUtils.deleteRecursive(downloadFile);
            boolean cool = downloadFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        URLConnection conn = url.openConnection();
        conn.connect();

        // Content length is -1 when the server sends none, which makes the space check pass for
        // any amount of free space.
        int lenghtOfFile = conn.getContentLength();

        if (getAvailableSpace() < lenghtOfFile) {
            downloadFile.delete();

            HandlerThread handlerThread = new HandlerThread("book_id") {
            };
            handlerThread.start();

            // thread (4)
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Not enough space", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        // input stream to read file - with 8k buffer
        BufferedInputStream input = new BufferedInputStream(conn.getInputStream(), 8192);

        // The loop writes the previous chunk before reading the next one; the first pass writes
        // zero bytes because count starts at 0.
        FileOutputStream output = new FileOutputStream(this.downloadFile);
        byte[] data = new byte[8192];
        while (!cancelled) {
            // A read of -1 marks end of stream; it is handled on the next pass, so the cancel flag
            // is checked once more before the file is closed and finished.
            if (count == -1) {
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                if (!book.isAudioBook()) {
                    // Extraction runs for unprotected books, or for protected ones only when a key
                    // header came back. The extracted file is written alongside as path plus
                    // "temp", then takes the original's name.
                    if (!book.isProtected() || book.isProtected() && authHeaderValue != null) {
                        File tempFile = FileUtils.extract(this.downloadFile.getAbsolutePath(), this.downloadFile.getAbsolutePath() + "temp");
                        boolean cool = this.downloadFile.delete();
                        tempFile.renameTo(this.downloadFile);
                        Log.d("BookDownloadService", "DownloadFromUrl: extract " + this.downloadFile);
                    }
                }

                // Saved for every completed book, audio or not, under a key formed by joining the
                // user id and book id, for example "7" and "42" give "742".
                BookStore.saveKey(this, authHeaderValue, book.getId(), (this.loginInfo.userId + book.getId()));

                // Audio books go on to the sections fetch, which finishes asynchronously after
                // this method has already returned true.
                if(book.isAudioBook()){
                    Log.i("DownloadFromUrl","getAudioBookList");
                    requestBookFile(this.loginInfo.username, book.getId(), loginInfo.loginKey,"abcdefghijklmnopqrstuvwxyz0123456789", book.getFile());
                }
                return true;
            }
            // writing data to file
            output.write(data, 0, count);
            count = input.read(data, 0, 8192);
            total += count;

            // publishing the progress....
            int maxProgress = lenghtOfFile / 1024;
            updateProgress((int) (maxProgress * total / lenghtOfFile), maxProgress);
        }
        // Reached only when the cancel flag ends the loop; the partial file stays until
        // onDownloadError deletes it.
        output.close();
        input.close();
        return false;
    }

    /**
     * Ends a run as failed: it sets status 0, replaces the notification with an error one and
     * deletes the book's file or directory, then broadcasts the change. The error notification is
     * not posted when the run was cancelled, so a cancel only removes the progress notification.
     */
    public final void onDownloadError(String error) {
        // Setting finished here stops onDestroy from raising the cancel flag after an error has
        // already been handled.
        finished = true;
        updateBookStatus(this, 0, this.loginInfo.userId, book.getId());

        notificationBuilder = createDownloadNotification(book);
        notificationBuilder.setContentText( getString(Strings.booklist_download_unable) );
        notificationBuilder.setSubText(error);
        notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
        notificationBuilder.setProgress(0, 0, false); // Removes the progress bar
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);

        notifier.cancel(Integer.parseInt(book.getId()));
        if(!cancelled){
            notifier.notify(Integer.parseInt(book.getId()),notificationBuilder.build());
        }

        // Both a plain delete and a recursive delete are tried, so the path is removed whether it
        // ended up as a file or a directory.
        try {
            book.getFile().delete();
            FileUtils.deleteRecursive(book.getFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendDownloadBroadcast();
    }

    /**
     * Updates the notification at most once every 3000 ms to avoid posting on every 8 KB chunk.
     * Relies on notificationBuilder having been set in onHandleIntent before the download started.
     */
    public final void updateProgress(int progress,int maxProgress) {
        if (System.currentTimeMillis() - this.lastProgressUpdate > 3000) {

            notificationBuilder.setProgress(maxProgress, progress, false);
            notifier.notify(Integer.parseInt(book.getId()),notificationBuilder.build());
            this.lastProgressUpdate = System.currentTimeMillis();
        }
    }
    /**
     * Payload turned into JSON for the notification's tap intent; the receiving side reads it back
     * from the "TAG_BOOK" extra.
     */
    public static class BookClickData {
        // field names form the JSON keys of the click extra
        public Book book;
        public int requestCode;

        public BookClickData(Book book, int requestCode) {
            this.book = book;
            this.requestCode = requestCode;
        }
    }
}
