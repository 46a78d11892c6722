/*
 * Acts as the process-wide Application object for the library reader. In onCreate it sets static
 * configuration, image loading, locale, broadcast receivers and storage folders, and afterwards it
 * serves activities as a shared helper for preferences, networking, navigation and dialogs.
 * Session state lives in one SharedPreferences file reached through getSharedPreferences(), which
 * the login, sign-out, offline-mode and token helpers all read and write. Opening a downloaded
 * book runs openBook and then PrepareBookTask, which calls makeBookReadable on a background thread
 * to unzip, unlock and relocate the content before the matching reader activity starts.
 * Page-position broadcasts from the reader are stored back under keys built from TEMP_BOOK_ID and
 * the user id.
 */
package mam.reader.ilibrary.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.aksaramaya.bookreader.activities.BookReaderActivity;
import com.aksaramaya.bookreader.app.BookApplication;
import com.aksaramaya.bookreader.app.MocoBookModel;
import com.aksaramaya.core.app.MocoApp;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.drmlib.AESCrypt;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.radaee.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epubreader.EPubReaderAct;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.fragment.ProgressFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment;
import mam.reader.ilibrary.fragment.SucceedDialogFragment2;
import mam.reader.ilibrary.fragment.SucceedDialogFragment3;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.Book;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.olcm.DLS;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.Student;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.pdfreader.PDFAct;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.AnimateFirstDisplayListener;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.util.LocaleManager;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.util.Sha512;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.imartapura.R;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Instance fields exist once per process. The static fields filled in generateGeneralVariable stay
 * null or at their declared values until onCreate has run.
 */
@ReportsCrashes
public class AksaramayaApp extends MocoApp {

    /**
     * Set in onCreate to either the language_param string resource or "in", depending on
     * dualLanguange.
     */
    public static String LANG;
    public static String MANUAL_TRANSFER = "03";
    /**
     * Read and written only through isShowDonationIntro and setShowDonationIntro. It is kept in
     * memory, so it is false again after every process start.
     */
    boolean showDonationIntro;
    /**
     * Reachability flag kept in memory only; within this class nothing but setIsConnReachable
     * changes it.
     */
    public boolean isConnReachable;
    /**
     * Application context captured in onCreate; isAlreadyDownloaded lists the book folder through
     * it, so that method must not run before onCreate.
     */
    public Context mContext;
    /**
     * Created lazily by getSharedPreferences(); every preference helper below goes through that
     * getter rather than this field.
     */
    private SharedPreferences mSharedPreference;
    /**
     * Created lazily by getRequestQueue(). One Volley queue is shared by share, subscribe and
     * refreshTokenOpac, and by the cancelAll call in signOut.
     */
    private RequestQueue mRequestQueue;
    /**
     * Cached signed-in user. getActiveUser fills it from preferences, saveUserData replaces it,
     * and signOut resets it to null so the next read reloads it.
     */
    public User user;
    /**
     * Assigned outside this class; saveLastDLSStatus reads its id, so it must be non-null there.
     */
    public DLS dls;
    /**
     * Three cached option sets, each built on the first call to the matching get...DisplayOption
     * method.
     */
    DisplayImageOptions simpleOptions;
    DisplayImageOptions circleOptions;
    DisplayImageOptions roundOptions;
    ImageLoadingListener animateFirstListener;
    ImageLoader uilImageLoader;
    String extension;

    /**
     * Both are set in generateGeneralVariable; PER_PAGE comes from the per_page integer resource.
     */
    public int APP_VERSION;
    public int PER_PAGE;

    /**
     * Variant codes accepted by getDefaultAvatar and the display-option getters; any other value
     * falls back to the avatar drawable.
     */
    public static int BOOK_COVER = 1;
    public static int USER_AVATAR = 2;
    public static int USER_BADGE = 3;
    public static int EPUSTAKA_LOGO = 4;
    /**
     * Request code used by openBookDetail when it sends a signed-out user to LoginActivity.
     */
    public static int LOGIN_REQUEST_CODE = 888;


    /**
     * Filled in generateGeneralVariable and copied into the reader library's PreferenceManager
     * during onCreate.
     */
    public static String LICENSE_EMAIL;
    public static String LICENSE_KEY;
    public static int LICENSE_TYPE;
    public static String LICENSE_COMPANY;

    public boolean hasShownQRIntro;
    public boolean hasShownWifiDialog;
    /**
     * Read from the show_hide_toolbar_interval integer resource at the end of onCreate.
     */
    public int showHideToolbarInterval;

    public static String SHARE_TWITTER = "twitter";
    public boolean showDonation;

    /**
     * Starts as a fixed placeholder and is overwritten with the book id just before a PDF or moco
     * reader is launched. The page receivers build their preference keys from it, so it always
     * names the most recently opened book of that kind.
     */
    public static String TEMP_BOOK_ID = "temp_book_id";

    /**
     * Broadcast action names assigned in generateGeneralVariable. ACTION_UPDATE_PROFILE also
     * serves as a preference key in updateProfile.
     */
    public static String ACTION_DOWNLOAD_PROGRESS;
    public static String ACTION_DOWNLOAD_SUCCESS;
    public static String ACTION_DOWNLOAD_FAILED;
    public static String ACTION_DOWNLOAD_CANNOT_START;
    public static String ACTION_START_SERVICE;
    public static String ACTION_UPDATE_BOOK_STATUS;
    public static String ACTION_UPDATE_PROFILE;

    /**
     * Feature switches fixed in generateGeneralVariable. dualLanguange decides the locale path in
     * onCreate, and freePdf makes PrepareBookTask choose BookReaderActivity over PDFAct.
     */
    public boolean showDLS;
    public boolean dualLanguange;
    public boolean freePdf;

    public void setIsConnReachable(boolean isConnReachable) {
        this.isConnReachable = isConnReachable;
    }

    public boolean isConnReachable() {
        return isConnReachable;
    }

    public static void initImageLoader(Context context) {
        // Configures the process-wide ImageLoader singleton. getUniversalImageLoader returns that
        // same instance, so this must run before any image is displayed; onCreate calls it.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                context);
        // Loader threads run two steps below normal priority, so image decoding gives way to the
        // UI thread.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        // Disk cache file names are MD5 hashes of the image URI. LIFO order serves the most
        // recently requested images first, which are usually the ones now on screen.
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoaderConfiguration configuration = config.build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Must run before anything reads the statics or PER_PAGE; onCreate calls it right after
     * super.onCreate and setupChuckerErrors.
     */
    void generateGeneralVariable() {
        APP_VERSION = 7008; // adjust to app version
        PER_PAGE = getResources().getInteger(R.integer.per_page);
        // set these value with your own value
        LICENSE_COMPANY = "PT. Example Publisher";
        LICENSE_EMAIL = "licensee@publisher.example";
        LICENSE_KEY = "";
        LICENSE_TYPE = 1;

        ACTION_START_SERVICE = "mam.reader.imartapura.download.start_service";
        ACTION_DOWNLOAD_PROGRESS = "mam.reader.imartapura.download.progress";
        ACTION_DOWNLOAD_SUCCESS = "mam.reader.imartapura.download.succeed";
        ACTION_DOWNLOAD_FAILED = "mam.reader.imartapura.download.failed";
        ACTION_DOWNLOAD_CANNOT_START = "mam.reader.imartapura.download.cannot_start";
        ACTION_UPDATE_BOOK_STATUS = "mam.reader.imartapura.download.update_book_status";
        ACTION_UPDATE_PROFILE = "mam.reader.imartapura.update_profile";


        showDLS = false;
        showDonation = false;

        dualLanguange = false;
        freePdf = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setupChuckerErrors();

        // Has to come before the PreferenceManager writes below, which copy the LICENSE_* statics
        // assigned here.
        generateGeneralVariable();

        // Captured before the BookApplication block below, which attaches this context as its
        // base.
        mContext = getApplicationContext();
        // helper Receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(totalPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_TOTAL_PAGE_CALLBACK"));
        // The three page receivers listen on the in-process LocalBroadcastManager, so only
        // broadcasts sent through it reach them. They stay registered for the life of the process.
        LocalBroadcastManager.getInstance(this).registerReceiver(currentPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_CURRENT_PAGE_CALLBACK"));
        LocalBroadcastManager.getInstance(this).registerReceiver(lastPageReceiver,
                new IntentFilter("com.bookreader.action.BOOKREADER_LAST_PAGE_CALLBACK"));
        // The connectivity receiver is registered with the system for CONNECTIVITY_ACTION. Its
        // callback target is swapped through setConnectivityListener.
        registerReceiver(new WifiBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // helper mocoread
        PreferenceManager.Companion.getInstance().putString("license_company", LICENSE_COMPANY);
        // These values come from generateGeneralVariable; the reader library reads them back under
        // these key names.
        PreferenceManager.Companion.getInstance().putString("license_email", LICENSE_EMAIL);
        PreferenceManager.Companion.getInstance().putString("license_key", LICENSE_KEY);
        PreferenceManager.Companion.getInstance().putInt("license_type", LICENSE_TYPE);

        // The reader library's application class is not created by the system here. This anonymous
        // subclass's initializer attaches the app context and then calls onCreate by hand.
        // attachBaseContext must come first, or onCreate would run with no base context.
        BookApplication bookApplication = new BookApplication() {
            {
                attachBaseContext(AksaramayaApp.this.mContext);
                onCreate();
            }
        };

        // Only logs the names found in the app's private files directory; the list is not used for
        // anything else.
        String[] files = fileList();
        if (files != null && files.length > 0) {
            for (String f : files) {
                log(this, f);
            }
        } else {
            log(this, "NO FILE FOUND LO BRO");
        }

        // Must come before any activity uses getUniversalImageLoader to display images.
        initImageLoader(getApplicationContext());

        // Creates the book, image and temp folders plus the no-media marker before any download or
        // book opening can touch them.
        createDirectories();
        // Must init Application Id on Facebook App
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // With dualLanguange off, the "in" locale is forced on both the default Locale and the
        // Application resources. With it on, LANG only mirrors a string resource and the locale is
        // left to LocaleManager.
        if (dualLanguange) {
            LANG = getString(R.string.language_param);
        } else {
            LANG = "in";
            Locale locale = new Locale(LANG);
            Locale.setDefault(locale);
            Resources resources = getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            // Configuration.setLocale exists from API 17; older releases need the public locale
            // field instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        // Runs on every launch, so the stored base URL is reset to the online domain and
        // setBaseUrl clears the offline flag, whatever the previous session used.
        setBaseUrl(API.DOMAIN_ONLINE);
        showHideToolbarInterval = getResources().getInteger(R.integer.show_hide_toolbar_interval);
    }

    public Drawable getDefaultAvatar(int variant) {
        // Maps a variant code to its placeholder drawable; unknown codes get the avatar, the same
        // as USER_AVATAR.
        if (variant == BOOK_COVER) {
            return getResources().getDrawable(R.drawable.cover);
        } else if (variant == USER_AVATAR) {
            return getResources().getDrawable(R.drawable.avatar);
        } else if (variant == USER_BADGE) {
            return getResources().getDrawable(R.drawable.badges);
        } else if (variant == EPUSTAKA_LOGO) {
            return getResources().getDrawable(R.drawable.epustaka);
        } else {
            return getResources().getDrawable(R.drawable.avatar);
        }
    }

    public DisplayImageOptions getSimpleDisplayOption(int variant) {
        // The options are built on the first call, and that same object is returned for every
        // later call whatever variant is passed.
        Drawable drawable = getDefaultAvatar(variant);
        if (simpleOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.displayer(new SimpleBitmapDisplayer());
            simpleOptions = builder.build();
        }
        return simpleOptions;
    }

    public DisplayImageOptions getCircleDisplayOption(int variant) {
        Drawable drawable = getDefaultAvatar(variant);
        if (circleOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.displayer(new CircleBitmapDisplayer());
            circleOptions = builder.build();
        }
        return circleOptions;
    }

    public DisplayImageOptions getRoundDisplayOption(int variant) {
        Drawable drawable = getDefaultAvatar(variant);
        if (roundOptions == null) {
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            // Corners are rounded with a radius of 20 pixels.
            builder.displayer(new RoundedBitmapDisplayer(20));
            roundOptions = builder.build();
        }
        return roundOptions;
    }

    public ImageLoadingListener getFirstAnimationDisplay() {
        // One shared listener instance serves every view that uses the first-display animation.
        if (animateFirstListener == null) {
            animateFirstListener = new AnimateFirstDisplayListener();
        }
        return animateFirstListener;
    }

    public ImageLoader getUniversalImageLoader() {
        if (uilImageLoader == null) {
            uilImageLoader = ImageLoader.getInstance();
        }
        return uilImageLoader;
    }

    public long getInternalStorageFreeSpace() {
        // Free bytes on the partition that holds the app's private files directory.
        return getFilesDir().getFreeSpace();
    }

    public long getExternalStorageFreeSpace() {
        // There are three outcomes: 0 when there is no external directory, -1 when removable
        // storage is not mounted, and otherwise the free byte count. openBook compares against
        // this value, and any size times three exceeds -1, so an unmounted card always triggers
        // the not-enough-space dialog.
        if (Environment.getExternalStorageDirectory() == null) {
            return 0;
        } else {
            if (!Environment.isExternalStorageRemovable()) {
                // storage is built in
                return (Environment.getExternalStorageDirectory().getFreeSpace());
            } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // we can read the External SD, deal with it
                return (Environment.getExternalStorageDirectory().getFreeSpace());
            } else {
                // removable storage is not mounted
                return -1;
            }
        }
    }

    public void longToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public void shortToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public String getToken() {
        // Returns an empty string when no session is stored; isLoggedIn treats empty as signed
        // out.
        return getSharedPreferences().getString("access_token", "");
    }

    public RequestQueue getRequestQueue() {
        // Created on first use with the Application context, so the queue outlives any single
        // activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public SharedPreferences getSharedPreferences() {
        if (mSharedPreference == null) {
            // The file name comes from the ilibrary_label string resource. Changing that string
            // would point the app at a new, empty preference file, and isLoggedIn would then
            // report every user as signed out.
            mSharedPreference = getSharedPreferences(getResources().getString(R.string.ilibrary_label), Context.MODE_PRIVATE | Context.MODE_APPEND);
        }
        return mSharedPreference;
    }

    /**
     * Sends a share record to the server without waiting for the outcome. Both listeners are
     * empty, so callers get no success or failure signal.
     */
    public void share(String objectType, String objectKey, String socmed, String url) {
        JSONObject param = new JSONObject();
        try {
            param.put("access_token", getToken());
            param.put("object_type", objectType);
            param.put("object_key", objectKey);
            param.put("socmed", socmed);
            // url is optional and is left out of the body when null.
            if (url != null) param.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };

        // Uses the stored base URL, so the request follows whichever online or offline domain is
        // active.
        JsonObjectRequest request = new JsonObjectRequest(getBaseUrl() + API.USER_ACTIVITIES_SHARE_POST, param, listener, errorListener);
        getRequestQueue().add(request);
    }

    public User getActiveUser() {
        // Built from preferences once and then cached. The id key depends on offline mode at the
        // time of the first call, so switching modes without clearing user keeps the old id.
        if (user == null) {
            user = new User();
            if (isOffline()) user.setId(getSharedPreferences().getInt("user_id_offline", 0));
            else user.setId(getSharedPreferences().getInt("user_id", 0));
            user.setUsername(getSharedPreferences().getString("email", ""));
            user.setName(getSharedPreferences().getString("name", ""));
            user.setAvatar(getSharedPreferences().getString("avatar", ""));
        }
        return user;
    }

    public void saveUserData(Profile data) {
        // Also replaces the in-memory cache, so getActiveUser returns the new data without
        // rereading preferences.
        this.user = data.getUser();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Online and offline sessions keep separate id keys, matching the lookup in getActiveUser.
        if (isOffline()) editor.putInt("user_id_offline", data.getUser().getId());
        else editor.putInt("user_id", data.getUser().getId());
        editor.putString("email", data.getUser().getUsername());
        editor.putString("name", data.getUser().getName());
        editor.putString("avatar", data.getUser().getAvatar());
        if (data.getStudent() != null) {
            // Collects each student's library id into a compact list. For ids 3 and 7,
            // Arrays.toString gives "[3, 7]", which is stored as "[3,7]" once the spaces are
            // removed.
            int[] libraryIds = new int[data.getStudent().size()];
            int i = 0;
            for (Student student : data.getStudent()) {
                libraryIds[i] = student.getLibraryId();
                i++;
            }
            editor.putString("library_ids", Arrays.toString(libraryIds).replace(" ", ""));
        }

        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }

    public String getVolleyError(VolleyError error) {
        // The checks run in order. In Volley, NoConnectionError extends NetworkError, so it must
        // be tested before NetworkError to get its own message.
        String cause = "unknown error";
        if (error instanceof TimeoutError) cause = "network timeout";
        else if (error instanceof NoConnectionError)
            cause = "no connection, please check your connection and then try again";
        else if (error instanceof NetworkError) cause = "network error";
        else if (error instanceof AuthFailureError) cause = "authorization error";
        return cause;
    }

    public void saveAccessToken(JSONObject data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            // The created and expiry times are optional, but the access token is required. If the
            // token is missing, getString throws and the catch logs it, yet the commit below still
            // saves whatever was put before the throw.
            if (data.has(Constant.TOKEN_CREATED))
                editor.putString(Constant.TOKEN_CREATED, data.getString(Constant.TOKEN_CREATED));
            if (data.has(Constant.TOKEN_EXPIRED))
                editor.putString(Constant.TOKEN_EXPIRED, data.getString(Constant.TOKEN_EXPIRED));
            editor.putString(Constant.ACCESS_TOKEN, data.getString(Constant.ACCESS_TOKEN));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    public void clearTempFolder() {
        // Deletes everything inside the temp folder but keeps the folder itself. A null listing,
        // meaning the folder is missing or unreadable, does nothing. Directory-deletion failures
        // are logged and the loop moves on.
        String[] _files = Constant.tempDirectory(getApplicationContext()).list();
        if (_files != null) {
            for (String filename : _files) {
                File file = new File(Constant.tempDirectory(getApplicationContext()), filename);
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    file.delete();
                }
            }
        }
    }

    public void clearCache() {
        // Same child-by-child removal as clearTempFolder, applied to the app cache directory.
        String[] _files = getCacheDir().list();
        if (_files != null) {
            for (String filename : _files) {
                File file = new File(getCacheDir(), filename);
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    file.delete();
                }
            }
        }
    }

    public void clearFiles() {
        File root = getFilesDir();
        if (root != null) {
            if (root.exists() && root.isDirectory()) {
                String[] files = root.list();
                // Files whose names start with "." plus the stored email survive. With email "u",
                // ".u_book-1.epub" is kept while ".content.pdf" is removed. With no email stored
                // the prefix is just ".", so every dot-file is kept.
                String myEmail = getSharedPreferences().getString(Constant.EMAIL, "");
                if (files != null && files.length > 0) {
                    for (String filename : files) {
                        if (!filename.startsWith("." + myEmail)) {
                            File file = new File(root, filename);
                            Log.d(AksaramayaApp.class.getCanonicalName(), "FileName : " + filename);
                            deleteFileOrDirectory(file);
                        }
                    }
                }
            }
        }
    }

    public void clearEpubFiles() {
        // Removes every .epub file directly under the private files directory, whichever user it
        // belongs to; subfolders are not searched.
        File root = getFilesDir();
        if (root != null) {
            if (root.exists() && root.isDirectory()) {
                String[] files = root.list();

                if (files != null) {
                    String myEmail = getSharedPreferences().getString(Constant.EMAIL, "");
                    for (String filename : files) {
                        if (filename.endsWith(".epub")) {
                            new File(root, filename).delete();
                        }
                    }
                }
            }
        }
    }

    public void createDirectories() {
        // Each folder goes through createDirectory, which first removes a plain file sitting at
        // the same path. The checks after each call only log the outcome.
        createDirectory(Constant.bookDirectory(getApplicationContext()));

        if (Constant.bookDirectory(getApplicationContext()).exists()) {
            log(this, "IMAGE FOLDER EXISTS");
        } else {
            log(this, "IMAGE FOLDER NOT EXISTS");
        }
        createDirectory(Constant.imageDirectory);
        if (Constant.imageDirectory.exists()) {
            log(this, "IMAGE FOLDER EXISTS");
        } else {
            log(this, "IMAGE FOLDER NOT EXISTS");
        }
        createDirectory(Constant.tempDirectory(getApplicationContext()));
        if (Constant.tempDirectory(getApplicationContext()).exists()) {
            log(this, "IMAGE FOLDER EXISTS");
        } else {
            log(this, "IMAGE FOLDER NOT EXISTS");
        }
        // The no-media marker is created once and then kept; a failure to create it is only
        // logged.
        if (!Constant.noMediaFile.exists()) {
            try {
                Constant.noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearDirectories() {
        // Runs in this order: private files (keeping the current user's dot-prefixed ones), then
        // the cache, then the temp folder.
        clearFiles();
        clearCache();
        clearTempFolder();
    }


    public void createDirectory(File file) {
        // Scans the parent for an entry whose absolute path matches the target, ignoring case. If
        // that entry is a regular file it is deleted so that mkdirs can create a directory there.
        // For example, a plain file "books" at the target path is removed and then "books/" is
        // created.
        File parent = file.getParentFile();
        if (parent != null) {
            String[] files = parent.list();
            if (files != null && files.length > 0) {
                for (String name : files) {
                    File f = new File(parent, name);
                    if (f.getAbsolutePath().equalsIgnoreCase(file.getAbsolutePath())) {
                        if (!f.isDirectory()) f.delete();
                    }
                }
            }
        }
        // mkdirs also creates any missing parent folders; its return value is ignored.
        if (!file.exists()) file.mkdirs();
    }

    public boolean isLoggedIn() {
        // Signed in means a non-empty access_token is stored; the token's expiry is not checked
        // here.
        return getSharedPreferences().getString("access_token", "").length() > 0;
    }

    public void signOut() {
        // Reported before preferences are cleared, because the user id is read from them.
        reportEvent("User",
                "Sign Out",
                String.valueOf(getSharedPreferences().getInt("user_id", 0)), 0);
        // Cancels pending requests tagged "get-books" so their callbacks do not run against a
        // cleared session.
        getRequestQueue().cancelAll("get-books");
        // subscribe_id has to be read now, before the clear below erases it.
        subscribe(Request.Method.DELETE, getSharedPreferences().getString("subscribe_id", ""));
        LoginManager.getInstance().logOut();
        clearDirectories();
        // Offline mode is captured first because clear() also wipes status_offline. setBaseUrl
        // below restores both the base URL and that flag.
        boolean offline = isOffline();
        getSharedPreferences().edit().clear().commit();
        // Dropping the cached user makes getActiveUser rebuild it from the now-empty preferences.
        user = null;
        if(offline) setBaseUrl(API.DOMAIN_OFFLINE);
        else setBaseUrl(API.DOMAIN_ONLINE);

        Intent intent = new Intent(this, LandingPageActivity.class);
        // NEW_TASK is required because the activity is started from the Application context.
        // CLEAR_TASK empties the back stack, so the user cannot go back into signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public Twitter getTwitter() {
        // Each call builds a new client from the tokens stored at that moment.
        return new TwitterFactory(getTwitterConfig()).getInstance();
    }

    public ImageUpload getImageUploader() {
        return new ImageUploadFactory(getTwitterConfig()).getInstance();
    }

    public twitter4j.conf.Configuration getTwitterConfig() {
        // The consumer key and secret come from Constant. The user's access token and secret are
        // set only when non-empty, so before Twitter login the client carries only the consumer
        // credentials.
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(Constant.TWITTER_CONSUMER_KEY);
        builder.setOAuthConsumerSecret(Constant.TWITTER_CONSUMER_SECRET);
        if (getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_KEY, "").length() > 0) {
            builder.setOAuthAccessToken(getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_KEY, ""));
        }
        if (getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_SECRET_KEY, "").length() > 0) {
            builder.setOAuthAccessTokenSecret(getSharedPreferences().getString(Constant.TWITTER_ACCESS_TOKEN_SECRET_KEY, ""));
        }
        return builder.build();
    }

    public void showDialog(final Activity context, final String title, final String message) {
        // Builds and shows the dialog on the activity's UI thread, so callers may be on any
        // thread. The dialog is skipped if the activity is already finishing, and the title and
        // message are joined into one line with a comma.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(title + ", " + message);
                builder.setPositiveButton("Close", null);
                if (!context.isFinishing()) builder.show();
            }
        });
    }

    /**
     * Activities that open mp3 or mp4 content receive the prepared media path through this.
     * PrepareBookTask casts the starting activity to it for every book.
     */
    public interface OnTaskCompletedListener {
        public void onTaskCompleted(String result);
    }

    /**
     * Stores the total page count under "<TEMP_BOOK_ID>_<user_id>_total_page" in the reader's
     * PreferenceManager. For book 42 and user "7" the key is "42_7_total_page". A missing extra
     * stores 0.
     */
    private BroadcastReceiver totalPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer totalPage = intent.getIntExtra("total_page", 0);
            Log.d("receiver", "Got total_page: " + totalPage);
            PreferenceManager.Companion.getInstance().putInt(TEMP_BOOK_ID + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_total_page", totalPage);
        }
    };
    /**
     * Uses the same key scheme with the "_current_page" suffix; each broadcast overwrites the
     * previous value.
     */
    private BroadcastReceiver currentPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer page = intent.getIntExtra("current_page", 0);
            Log.d("receiver", "Got current_page: " + page);
            PreferenceManager.Companion.getInstance().putInt(TEMP_BOOK_ID + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_current_page", page);
        }
    };
    /**
     * Keeps a high-water mark, so the stored last page only moves forward. With 30 stored, a
     * broadcast of 12 leaves 30, while a broadcast of 35 replaces it.
     */
    private BroadcastReceiver lastPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer page = intent.getIntExtra("last_page", 0);
            Log.d("receiver", "Got last_page: " + page);
            Integer last = PreferenceManager.Companion.getInstance()
                    .getInt(TEMP_BOOK_ID + "_" + PreferenceManager.Companion.getInstance()
                            .getString("user_id", "") + "_last_page",
                            0
                    );
            if (last < page) {
                PreferenceManager.Companion.getInstance().putInt(TEMP_BOOK_ID + "_" + PreferenceManager.Companion.getInstance().getString("user_id", "") + "_last_page", page);
            }
        }
    };

    /**
     * Checks for the name openBook will use. A URL ending ".../book-1.mdrm" with email "u" becomes
     * ".u_book-1.zip", while a .zip URL keeps its own file name. Only .mdrm and .zip URLs are
     * considered; anything else returns false.
     */
    public boolean isAlreadyDownloaded(final String url) {
        // contoh content URL
        // http://localhost:9000/files/uploads/book/2016/02/ZzoZ-gL0SW1.zip
        // http://localhost:9000/files/uploads/book/2014/07/book-1.mdrm
        if (!isMdrmBook(url) && !url.contains(".zip")) return false;

        String myEmail = getSharedPreferences().getString(Constant.EMAIL, "");
        String[] files = Constant.bookDirectory(mContext).list();
        // An existing but empty book folder returns false at once. A null listing falls through to
        // the recreate-and-retry path below.
        if (files != null) {
            if (files.length == 0) return false;
        }
        String filename = "";
        if (isMdrmBook(url)) {
            // The end index lastIndexOf(".mdrm") + 5 cuts right after the extension and drops
            // anything that follows it. Then .mdrm is replaced by .zip.
            filename = "." + myEmail + "_" + url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".mdrm") + 5).replace(".mdrm", ".zip");
        } else {
            filename = "." + myEmail + "_" + url.substring(url.lastIndexOf("/") + 1);
        }
        File bookFile = new File(Constant.bookDirectory(getApplicationContext()), filename);
        if (bookFile.exists()) {
            log(this, "IYA EXIST" + bookFile.getAbsolutePath());
        } else {
            log(this, "GA ADAAAA" + bookFile.getAbsolutePath());
        }
        log(this, "DICARI " + filename);
        log(this, "Content dari " + Constant.bookDirectory(getApplicationContext()).getAbsolutePath());
        if (files != null && files.length > 0) {
            for (String name : files) {
                log(this, "contnet " + name);
                // Matching uses contains, so a stored name that holds the expected name anywhere
                // counts as downloaded.
                if (name.contains(filename)) return true;
            }
        } else {
            // force to reCreate Diretory if error
            log(this, "filelist null ");
            log(this, "Create Diretory");
            // A null listing means the folder could not be read, so the folders are recreated and
            // the listing is retried once.
            createDirectories();
            String[] recreatedFiles = Constant.bookDirectory(getApplicationContext()).list();
            log(this, "show file from fileNull");
            if (recreatedFiles != null) {
                for (String name : recreatedFiles) {
                    log(this, "contnet " + name);
                    if (name.contains(filename)) return true;
                }
            }
            return false;
        }
        return false;
    }

    public void setActiveTab(Activity context, int position, int[] layout, int[] labels, int[] sublabels, int[] forms) {
        // All four arrays are indexed by tab position, and each must have an entry at position.
        // Every tab is dimmed and every form shown first; then the selected tab is highlighted.
        for (int i = 0; i < layout.length; i++) {
            context.findViewById(layout[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < labels.length; i++) {
            try {
                ((MocoTextView) context.findViewById(labels[i])).setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                ((MocoTextView) context.findViewById(labels[i])).setTextColor(getResources().getColor(R.color.deactive));
            }
        }

        for (int i = 0; i < sublabels.length; i++) {
            try {
                ((MocoTextView) context.findViewById(sublabels[i])).setTextColor(getResources().getColor(R.color.deactive));
            } catch (ClassCastException e) {
                ((MocoTextView) context.findViewById(sublabels[i])).setTextColor(getResources().getColor(R.color.deactive));
            }
        }

        for (int i = 0; i < forms.length; i++) {
            context.findViewById(forms[i]).setVisibility(View.VISIBLE);
        }

        context.findViewById(layout[position]).setBackgroundColor(getResources().getColor(R.color.blue));

        try {
            ((MocoTextView) context.findViewById(labels[position])).setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            ((MocoTextView) context.findViewById(labels[position])).setTextColor(getResources().getColor(R.color.black));
        }

        try {
            ((MocoTextView) context.findViewById(sublabels[position])).setTextColor(getResources().getColor(R.color.black));
        } catch (ClassCastException e) {
            ((MocoTextView) context.findViewById(sublabels[position])).setTextColor(getResources().getColor(R.color.black));
        }

        // The selected tab's form is hidden, the reverse of what happens for the other tabs.
        context.findViewById(forms[position]).setVisibility(View.GONE);
    }

    void subscribe(int method, String subscribeId) {
        // Both listeners only log, so the result never reaches the caller.
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                log(this, response.toString());
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // error
                log(this, error.toString());
            }
        };

        // The path combines the subscribe id with the stored user_id, which is why signOut calls
        // this before clearing preferences.
        Request request = new StringRequest(method, "http://push.example:6060/subscriber/" + subscribeId + "/subscriptions/" + getSharedPreferences().getInt("user_id", 0), listener, errorListener);
        log(this, request.getUrl());
        getRequestQueue().add(request);
    }

    public void goHome(Activity context) {
        // Starts a fresh landing-page task and finishes the calling activity.
        Intent intent = new Intent(context, LandingPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        context.finish();
    }

    /**
     * @param out        content url of the downloaded book file
     * @param secVersion use for Decrypted Password
     * @param pass       use for Decrypted Password
     * @param extension  decides which reader opens the content
     */
    public void openBook(FragmentActivity context, int epustakaId, int userId, long bookId, String title, String out, String description, String extension, int secVersion, String pass, ArrayList<Author> authors, String url) {
        log(this, "epustakaId " + epustakaId + "userId " + userId + " / Pass : " + pass + " / out " + out + " / security " + secVersion);
        File file;
        String myEmail = getSharedPreferences().getString(Constant.EMAIL, "");

        // The local file name is derived exactly as in isAlreadyDownloaded, so the book is opened
        // from the place that check found it.
        String bookName = "";
        if (isMdrmBook(out)) {
            bookName = "." + myEmail + "_" + out.substring(out.lastIndexOf("/") + 1, out.lastIndexOf(".mdrm") + 5).replace(".mdrm", ".zip");
        } else {
            bookName = "." + myEmail + "_" + out.substring(out.lastIndexOf("/") + 1);
        }

        file = new File(Constant.bookDirectory(getApplicationContext()), bookName);

        /*
         * Unzipping buku membutuhkan 3x ukuran buku dan memindahkan ke memor
         * internal membutuhkan 2x size
         */
        long bookSize = file.length();
        // A 100 MB file needs more than 300 MB free externally and 200 MB internally; otherwise a
        // dialog asks the user to free space and nothing starts. A missing file has length 0 and
        // passes, unless external storage reports -1.
        if (bookSize * 3 > getExternalStorageFreeSpace() || bookSize * 2 > getInternalStorageFreeSpace()) {
            showDialog(context, getResources().getString(R.string.problem_reading_book), getResources().getString(R.string.please_remove_file));
            return;
        }
        // The unzip work runs in PrepareBookTask, which keeps it off the UI thread.
        new PrepareBookTask(context, epustakaId, userId, bookId, title, description, extension, secVersion, pass, authors, url).execute(file);
    }

    /**
     * Runs makeBookReadable off the UI thread, then opens a reader chosen by extension. It holds
     * the activity for its whole run and casts it to OnTaskCompletedListener in the constructor.
     */
    private class PrepareBookTask extends AsyncTask<File, Void, String> {
        FragmentActivity activity;
        private OnTaskCompletedListener listener;
        ProgressFragment progress;
        int epustakaId, userId, secVersion;
        long bookId;
        String pass, title, url, extension;
        File file;

        PrepareBookTask(FragmentActivity context, int epustakaId, int userId, long bookId, String title,
                        String description, String extension, int secVersion, String pass, ArrayList<Author> authors, String url) {
            this.activity = context;
            this.epustakaId = epustakaId;
            this.userId = userId;
            this.bookId = bookId;
            this.title = title;
            this.url = url;
            this.extension = extension;
            this.secVersion = secVersion;
            this.pass = pass;
            // Throws ClassCastException here if the activity does not implement
            // OnTaskCompletedListener, even for PDF and EPUB books.
            listener = (OnTaskCompletedListener) context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress label depends only on the extension suffix.
            if (extension.endsWith("mp4")) {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_video));
            } else if (extension.endsWith("mp3")) {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_audio));
            } else {
                progress = ProgressFragment.newInstance(getResources().getString(R.string.prepare_book));
            }
            // Shown under the "prepare-book" tag and dismissed in onPostExecute unless the
            // activity is finishing.
            progress.show(activity.getSupportFragmentManager(), "prepare-book");
        }

        @Override
        protected String doInBackground(File... params) {
            file = params[0];
            // Returns the path of the prepared content in the private files directory, or null
            // after any failure, by which time the error dialog has already been posted.
            return makeBookReadable(activity, file, secVersion, pass, extension, epustakaId, userId, bookId);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progress != null && !activity.isFinishing()) progress.dismiss();
            if (result != null) {
                // An epub opens the EPUB reader with a BookItem that carries only the book id. mp4
                // and mp3 hand the path back to the activity. Everything else is treated as a PDF
                // or moco file and must exist on disk.
                if (extension.endsWith("epub")) {
                    Intent intent = new Intent(activity, EPubReaderAct.class);
                    intent.putExtra("content_title", title);
                    intent.putExtra("content_url", url);
                    intent.putExtra("result", result);
                    BookItem bookItem = new BookItem();
                    Book book = new Book();
                    book.setId(bookId);
                    bookItem.setBook(book);
                    intent.putExtra("book", bookItem);
                    activity.startActivity(intent);
                } else if (extension.endsWith("mp4")) {
                    if (result != null) {
                        listener.onTaskCompleted(result);
                    }
                } else if (extension.endsWith("mp3")) {
                    if (result != null) {
                        listener.onTaskCompleted(result);
                    }
                } else {
                    if (new File(result).exists()) {
                        if (freePdf) {
                            Intent intent = new Intent(activity, BookReaderActivity.class);
                            // Set before launch so the page receivers store reading progress under
                            // this book's id.
                            TEMP_BOOK_ID = String.valueOf(bookId);
                            // The reader receives the password as a hash of pass: SHA-1 when
                            // secVersion is 1, otherwise SHA-256.
                            MocoBookModel model = new MocoBookModel(String.valueOf(bookId), "", result, "",
                                    Sha512.encrypt(secVersion == 1 ? "SHA-1" : "SHA-256",
                                            pass), true);
                            intent.putExtra("moco_book_model", model);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, PDFAct.class);
                            intent.putExtra("bookId", bookId);
                            intent.putExtra("PDFPath", result);
                            // Version 4 decrypts pass with the user, book and epustaka ids through
                            // AESCrypt and hashes the result with SHA-256. Version 3 decrypts
                            // through Sha512 and hashes with the extra arguments shown. Any other
                            // version hashes pass directly, with SHA-1 for version 1 and SHA-256
                            // otherwise.
                            if (secVersion == 4) {
                                intent.putExtra("PDFPswd", AESCrypt.SHA256(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), pass)));
                            } else if (secVersion == 3) {
                                intent.putExtra("PDFPswd", Sha512.encrypt("SHA-256", Sha512.decrypt(userId, bookId, pass), 3, 57));
                            } else {
                                intent.putExtra("PDFPswd", Sha512.encrypt(secVersion == 1 ? "SHA-1" : "SHA-256", pass));
                            }
                            intent.putExtra("PDFTitle", title);
                            intent.putExtra("PDFUrl", url);
                            TEMP_BOOK_ID = String.valueOf(bookId);
                            activity.startActivity(intent);
                        }


                        ACRA.log.d("FILE_PATH_PDF", result);
                    } else {
                        // Reached when the prepared path no longer exists on disk.
                        shortToast("File buku tidak ditemukan");
                    }

                }
            } else {
                // A null result means makeBookReadable failed and has already removed its files.
                shortToast("Unknown Book");
            }
        }
    }

    /**
     * Moves a prepared file into the private files directory under a dot-prefixed name and returns
     * the new path. If a file with that name already exists, the source is deleted and the
     * existing copy is reused without comparing contents. On an IOException the source is also
     * deleted and null is returned.
     */
    private String cutToInternalMemory(File file) {
        /*
         * cut to root directory.
         */
        String filename = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);
        // For example, ".../temp/book/content.pdf" becomes ".content.pdf", while names that
        // already start with a dot are kept as they are.
        if (!filename.startsWith(".")) filename = "." + filename;

        File newFile = new File(getFilesDir(), filename);
        if (newFile.exists()) {
            deleteFileOrDirectory(file);
            return newFile.getAbsolutePath();
        }

        try {
            FileInputStream inStream = new FileInputStream(file);
            FileChannel inChannel = inStream.getChannel();

            FileOutputStream outStream = openFileOutput(filename, Context.MODE_PRIVATE);
            FileChannel outChannel = outStream.getChannel();

            // Copies the whole source channel in one transfer from offset 0; both streams are
            // closed before the source is removed.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            inStream.close();
            outStream.close();

            deleteFileOrDirectory(file);
            // Built from getFilesDir and the same name, matching where openFileOutput wrote the
            // file.
            return getFilesDir().getAbsolutePath() + "/" + filename;
        } catch (IOException e) {
            e.printStackTrace();
            deleteFileOrDirectory(file);
            return null;
        }
    }

    /**
     * Turns a downloaded package into a readable file. It sets the zip password if the package is
     * encrypted, extracts into a temp folder, then either repacks an EPUB or picks the first
     * content file, and finally moves the result to private storage. Any exception lands in the
     * catch, including the one from a null result when no content file was found. The catch path
     * posts an error dialog on the UI thread and deletes every intermediate file along with the
     * downloaded input, so the book must then be downloaded again. The context must be an
     * Activity.
     */
    private String makeBookReadable(Context context, File input, int secVersion, String pass, String extension, int epustakaId, int userId, long bookId) {
        Exception ex = null;

        ACRA.log.d("Read Buku DRM",
                "securityVersion " + secVersion +
                        " / extension " + this.extension +
                        " / epustakaId " + epustakaId +
                        " / userId " + userId +
                        " / bookId " + bookId);

        // The input's name with its directory removed, such as ".u_book-1.zip"; it is reused for
        // the extraction folder and the repacked zip.
        String filename = input.getAbsolutePath().substring(input.getAbsolutePath().lastIndexOf("/") + 1);
        File extractedFile = null;
        File result = null;
        ZipFile zipFile = null;

        try {
            ZipFile inputZipFile = new ZipFile(input);
            // Packages that are not encrypted skip password setup entirely.
            if (inputZipFile.isEncrypted()) {

                /*
                 *  Password jika format epub, mp3 dan mp4 berbeda dengan pdf/moco
                 */
                String password;
                // Only the exact lowercase strings "epub", "mp4" and "mp3" choose the first table;
                // every other extension, PDF and moco included, uses the second. The two agree for
                // versions 4 and 3. For other versions, the first table uses SHA-256 except for
                // version 1, while the second always uses SHA-1.
                if (extension.equals("epub") || extension.equals("mp4") || extension.equals("mp3")) {
                    if (secVersion == 4) {
                        // Version 4 decrypts pass with the user, book and epustaka ids and hashes
                        // the result with SHA-1.
                        password = AESCrypt.SHA1(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), pass));
                    } else {
                        if (secVersion == 3) {
                            // The trailing numeric arguments are passed to Sha512.encrypt as they
                            // stand.
                            password = Sha512.encrypt("SHA-1", Sha512.decrypt(userId, bookId, pass), 5, 33);
                        } else if (secVersion == 1) {
                            password = Sha512.encrypt("SHA-1", pass);
                        } else {
                            password = Sha512.encrypt("SHA-256", pass);
                        }
                    }
                } else {
                    if (secVersion == 4) {
                        password = AESCrypt.SHA1(AESCrypt.decryptPass(String.valueOf(userId), String.valueOf(bookId), String.valueOf(epustakaId), pass));
                    } else if (secVersion == 3) {
                        password = Sha512.encrypt("SHA-1", Sha512.decrypt(userId, bookId, pass), 5, 33);
                    } else {
                        password = Sha512.encrypt("SHA-1", pass);
                    }
                }


                // Version 4 uses the char[] overload of setPassword; all other versions use the
                // String overload.
                if (secVersion == 4) {
                    inputZipFile.setPassword(password.toCharArray());
                } else {
                    inputZipFile.setPassword(password); // if having special char, maybe errors
                }
                log("ZipFile Password", password + " / " + password.toCharArray());
            }

            // Extracts into temp/<name without its last extension>, so ".u_book-1.zip" goes to
            // temp/.u_book-1.
            extractedFile = new File(Constant.tempDirectory(getApplicationContext()), filename.substring(0, filename.lastIndexOf(".")));
            extractedFile.mkdirs();
            // Runs before extractAll, so an archive with any entry that resolves outside the
            // target folder fails before anything is extracted.
            checkEntriesInside(inputZipFile, extractedFile);
            inputZipFile.extractAll(extractedFile.getAbsolutePath());
            if (extension.equalsIgnoreCase("epub")) {
                File folderToCompress = new File(extractedFile, "files");
                // Packages with a top-level "files" folder hold the EPUB tree under
                // files/uploads/<first entry>/<first entry>. The order of list() is not specified,
                // so each of those levels is expected to hold exactly one entry. Without a "files"
                // folder, the whole extracted folder is treated as the EPUB tree.
                if (folderToCompress.exists()) {
                    /*
                     * sementara disini diambil buku epub dari folder uploads (sementara)
                     */
                    File upload = new File(folderToCompress, "uploads");
                    folderToCompress = new File(upload, upload.list()[0]);
                    folderToCompress = new File(folderToCompress, folderToCompress.list()[0]);
                } else {
                    folderToCompress = extractedFile;
                }

                // The repacked archive takes the input's name inside temp, for example
                // temp/.u_book-1.zip.
                zipFile = new ZipFile(new File(Constant.tempDirectory(getApplicationContext()), filename));

                /*
                 * now we know where epub file located
                 */
                ZipParameters parameters = new ZipParameters();
                // Leaving out the root folder puts the folder's contents at the top of the archive
                // rather than inside a named folder.
                parameters.setIncludeRootFolder(false);
                parameters.setCompressionLevel(5);
                zipFile.addFolder(folderToCompress, parameters);

                // change to epub, that's from zip so, needs replace from .zip to .epub
                result = new File(Constant.tempDirectory(getApplicationContext()), filename.replace(".zip", ".epub"));
                // Only the extension changes, so ".u_book-1.zip" becomes ".u_book-1.epub".
                zipFile.getFile().renameTo(result);

                /*
                 * remove all temporary file that is no longer needed
                 */
                deleteFileOrDirectory(extractedFile);
            } else {
                /*
                 * try to find the .pdf or .moco file (also .mp3 and mp4 support)
                 */
                for (String file : extractedFile.list()) {
                    /*
                     * Untuk kasus ini ditambah kemampuan membaca video dengan ekstensi .mp4 dan mp3
                     */
                    log(this, "FILE ISI PDF " + file);
                    // The first match in listing order wins and ends the loop. .pdf and .moco
                    // names must end with the dot and extension, while media names only need to
                    // end in mp4 or mp3. Files inside subfolders are not searched.
                    if (file.endsWith(".pdf")) {
                        result = new File(extractedFile, file);
                        log(this, "PDF FILE " + (result.exists() ? result.getAbsolutePath() : " NOT ADA"));
                        break;
                    } else if (file.endsWith(".moco")) {
                        result = new File(extractedFile, file);
                        log(this, "PDF FILE " + (result.exists() ? result.getAbsolutePath() : " NOT ADA"));
                        break;
                    } else if (file.endsWith("mp4") || file.endsWith("mp3")) {
                        result = new File(extractedFile, file);
                        break;
                    }
                }
            }

            /*
             * cut to internal memory
             */
            return cutToInternalMemory(result);
        } catch (Exception e) {
            // Every failure is recorded here and then handled by the shared cleanup after the try
            // block.
            ex = e;
        }

        // Copied into a final local so that the UI-thread runnable can use it.
        final Exception finalEx = ex;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Shows the exception message when there is one; otherwise toString(), which for a
                // null message is just the class name.
                if (finalEx.getMessage() != null) builder.setMessage(finalEx.getMessage());
                else builder.setMessage(finalEx.toString());
                builder.show();
            }
        });
        // Cleanup removes each leftover stage that still exists: the extracted folder, the
        // repacked zip, the result file and finally the original download.
        if (extractedFile != null) log(this, "FILE EXTRACT " + (extractedFile.exists() ? "ADA" : "TIDAK ADA"));
        if (extractedFile != null && extractedFile.exists()) deleteFileOrDirectory(extractedFile);
        if (zipFile != null && zipFile.getFile() != null && zipFile.getFile().exists()) deleteFileOrDirectory(zipFile.getFile());
        if (result != null && result.exists()) deleteFileOrDirectory(result);
        if (input != null && input.exists()) deleteFileOrDirectory(input);
        ex.printStackTrace();
        // A null return makes PrepareBookTask show "Unknown Book".
        return null;
    }

    /**
     * Rejects archives whose entries would extract outside dir. Both sides are canonical paths
     * ending in a separator, so an entry "../x" resolves to the parent and fails the prefix test.
     * An entry "../book2/x" also fails, because it cannot pass merely by sharing the prefix
     * "book".
     */
    private void checkEntriesInside(ZipFile zip, File dir) throws Exception {
        String base = dir.getCanonicalPath() + File.separator;
        for (Object item : zip.getFileHeaders()) {
            String name = ((FileHeader) item).getFileName();
            String path = new File(dir, name).getCanonicalPath() + File.separator;
            if (!path.startsWith(base)) throw new IOException("Invalid archive entry: " + name);
        }
    }

    /**
     * Null and missing files are ignored. Directories are removed recursively through commons-io,
     * and failures are only logged.
     */
    public void deleteFileOrDirectory(File file) {
        if (file != null) {
            if (file.exists()) {
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else file.delete();
            }
        }
    }

    /**
     * Stores the bookPath string itself, not the file it names, as the text of a dot-prefixed file
     * in private storage; readText reads it back. Any existing file is deleted first, so the write
     * replaces it.
     */
    public void copyToFilesDir(String filename, String bookPath) {
        if (!filename.startsWith(".")) filename = "." + filename;
        try {
            File outFile = new File(getFilesDir(), filename);
            if (outFile.exists()) {
                outFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(bookPath.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or reading fails. Lines are joined without separators,
     * so a value written by copyToFilesDir comes back unchanged as long as it contains no line
     * breaks.
     */
    public String readText(String filename) {
        if (!filename.startsWith(".")) filename = "." + filename;
        String ret = null;
        FileInputStream inputStream = null;
        File inputFile = new File(getFilesDir(), filename);
        if (inputFile.exists()) {
            try {
                inputStream = new FileInputStream(inputFile);

                if (inputStream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    StringBuffer stringBuffer = new StringBuffer();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuffer.append(receiveString);
                    }

                    inputStream.close();
                    ret = stringBuffer.toString();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public void showAlertDialog(FragmentActivity activity, AlertDialogFragment.AlertDialogFragmentListener listener,
                                int action, String title, String message, String btnText) {
        // The title, message, action and button text travel as fragment arguments, while the
        // listener is set directly on the instance.
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setListener(listener);
        Bundle bundle = new Bundle();
        bundle.putInt(AlertDialogFragment.ACTION, action);
        bundle.putString(AlertDialogFragment.TITLE, title);
        bundle.putString(AlertDialogFragment.MESSAGE, message);
        bundle.putString(AlertDialogFragment.BTN_TEXT, btnText);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "alert-dialog");
    }

    public void showSucceedDialog(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment fragment = new SucceedDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(SucceedDialogFragment.TITLE, title);
        bundle.putString(SucceedDialogFragment.MESSAGE, message);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    public void showSucceedDialog2(FragmentActivity activity, String title, String message) {
        // Uses SucceedDialogFragment's argument keys and the same "succeed-dialog" tag as the
        // other two variants.
        SucceedDialogFragment2 fragment = new SucceedDialogFragment2();
        Bundle bundle = new Bundle();
        bundle.putString(SucceedDialogFragment.TITLE, title);
        bundle.putString(SucceedDialogFragment.MESSAGE, message);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    public void showSucceedDialog3(FragmentActivity activity, String title, String message) {
        SucceedDialogFragment3 fragment = new SucceedDialogFragment3();
        Bundle bundle = new Bundle();
        bundle.putString(SucceedDialogFragment.TITLE, title);
        bundle.putString(SucceedDialogFragment.MESSAGE, message);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "succeed-dialog");
    }

    /**
     * @param extension  if null will be open Book Detail
     * @param fromWhere  currently used to know from what tab come from
     */
    public void openBookDetail(Activity activity, long bookId, String extension, boolean isCurrentTab, int fromWhere) {
        // Signed-out users are sent to LoginActivity with LOGIN_REQUEST_CODE instead. A null
        // extension or any extension other than mp4 opens BookDetail; only mp4 opens VideoDetail.
        if (isLoggedIn()) {
            Intent intent;
            if (extension == null) {
                intent = new Intent(activity, BookDetail.class);
            } else {
                if (extension.endsWith("mp4")) {
                    intent = new Intent(activity, VideoDetail.class);
                } else {
                    intent = new Intent(activity, BookDetail.class);
                }
            }
            intent.putExtra("bookId", bookId);
            intent.putExtra("extension", extension);
            intent.putExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, isCurrentTab);
            intent.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, fromWhere);
            // The caller receives the result under LandingPageActivity.REQUEST_OPEN_BOOK.
            activity.startActivityForResult(intent, LandingPageActivity.REQUEST_OPEN_BOOK);
        } else {
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
        }
    }

    public void openEpustakaDetail(Activity activity, ELibrary epustaka) {
        Intent intent = new Intent(activity, EpustakaActivity.class);
        intent.putExtra("elibrary", epustaka);
        activity.startActivity(intent);
    }

    public void openAuthorDetail(Activity activity, Author author) {
        Intent intent = new Intent(activity, UserDetail.class);
        // The loadwhat extra tells UserDetail whether it was given an author or a user.
        intent.putExtra("loadwhat", UserDetail.LOAD_AUTHOR);
        intent.putExtra("author", author);
        activity.startActivity(intent);
    }

    public void openUserDetail(Activity activity, User user) {
        Intent intent = new Intent(activity, UserDetail.class);
        intent.putExtra("loadwhat", UserDetail.LOAD_USER);
        intent.putExtra("user", user);
        activity.startActivity(intent);
    }

    public void shareLinkOrText(Activity activity, String content, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // The link goes in the subject and the content in the body of a text/plain share.
        // NEW_DOCUMENT opens the share flow as its own document.
        intent.putExtra(Intent.EXTRA_SUBJECT, link);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(intent, "Bagikan"));
    }

    public void shareImage(Activity activity, String imageUri, String caption) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The string is parsed as a URI and offered as a JPEG stream.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        intent.setType("image/jpeg");
        activity.startActivity(Intent.createChooser(intent, "Bagikan"));
    }

    /**
     * A simpler tab variant. Every tab is dimmed, then the chosen one gets base_color for both its
     * background and its label, and the pager moves to the same position.
     */
    public void setActiveTab(Activity context, int position, int[] layout, int[] labels, ViewPager pager) {
        for (int i = 0; i < layout.length; i++) {
            context.findViewById(layout[i]).setBackgroundColor(getResources().getColor(R.color.deactive));
        }

        for (int i = 0; i < labels.length; i++) {
            ((MocoTextView) context.findViewById(labels[i])).setTextColor(getResources().getColor(R.color.deactive));
        }

        context.findViewById(layout[position]).setBackgroundColor(getResources().getColor(R.color.base_color));
        ((MocoTextView) context.findViewById(labels[position])).setTextColor(getResources().getColor(R.color.base_color));
        pager.setCurrentItem(position);
    }

    /**
     * Returns true when a timestamp of the form "YYYY-MM-DD hh:mm:ss", or with T between date and
     * time, lies before now in the device's default time zone. Any fraction after the first dot is
     * dropped first. Strings with no space or T return false, as do strings with a non-numeric
     * part such as a trailing zone letter.
     */
    public boolean past(String time) {
        int year, month, day, hour, minute, second;
        if (time.contains(".")) time = time.substring(0, time.indexOf("."));
        log(this, time);
        try {
            String separator = " "; // date hour separator (if space or T)
            if (time.contains(" ")) separator = " ";
            else {
                if (time.contains("T")) {
                    separator = "T";
                } else {
                    return false; // if date & hours format didn't match, stop process it
                }
            }
            if (time.contains(separator)) {
                year = Integer.parseInt(time.substring(0, time.indexOf("-")));
                // Calendar months start at 0, hence the minus one.
                month = Integer.parseInt(time.substring(time.indexOf("-") + 1, time.lastIndexOf("-"))) - 1;
                day = Integer.parseInt(time.substring(time.lastIndexOf("-") + 1, time.indexOf(separator)));

                hour = Integer.parseInt(time.substring(time.indexOf(separator) + 1, time.indexOf(":")));
                minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.lastIndexOf(":")));
                second = Integer.parseInt(time.substring(time.lastIndexOf(":") + 1, time.length()));

                // Starts from the current instant, so the current milliseconds remain after the
                // second-level fields are set.
                Calendar timePast = Calendar.getInstance();

                timePast.set(Calendar.YEAR, year);
                timePast.set(Calendar.MONTH, month);
                timePast.set(Calendar.DAY_OF_MONTH, day);

                timePast.set(Calendar.HOUR_OF_DAY, hour);
                timePast.set(Calendar.MINUTE, minute);
                timePast.set(Calendar.SECOND, second);
                Calendar now = Calendar.getInstance();
                now.get(Calendar.YEAR);
                timePast.get(Calendar.YEAR);


                now.get(Calendar.WEEK_OF_YEAR);
                timePast.get(Calendar.WEEK_OF_YEAR);

                now.get(Calendar.DAY_OF_YEAR);
                timePast.get(Calendar.DAY_OF_YEAR);

                now.get(Calendar.HOUR);
                timePast.get(Calendar.HOUR);

                now.get(Calendar.MINUTE);
                timePast.get(Calendar.MINUTE);

                now.get(Calendar.SECOND);
                timePast.get(Calendar.SECOND);

                return timePast.before(now);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Formats how long ago a timestamp was, using the largest whole unit. A time 90000 seconds ago
     * gives 25 hours and 1 day, so the result is "1d". Null, empty, unparsable or future
     * timestamps return the interval string resource.
     */
    public String getInterval(String time) {
        String interval = getResources().getString(R.string.interval);
        if (time != null) {
            if (time.length() == 0) return interval;
            else {
                int year, month, day, hour, minute, second;
                if (time.contains(".")) time = time.substring(0, time.indexOf("."));
                try {
                    String separator = " "; // date hour separator (if space or T)
                    if (time.contains(" ")) separator = " ";
                    else {
                        if (time.contains("T")) {
                            separator = "T";
                        } else {
                            return interval; // if date & hours format didn't match, stop process it
                        }
                    }
                    if (time.contains(separator)) {
                        year = Integer.parseInt(time.substring(0, time.indexOf("-")));
                        month = Integer.parseInt(time.substring(time.indexOf("-") + 1, time.lastIndexOf("-"))) - 1;
                        day = Integer.parseInt(time.substring(time.lastIndexOf("-") + 1, time.indexOf(separator)));

                        hour = Integer.parseInt(time.substring(time.indexOf(separator) + 1, time.indexOf(":")));
                        minute = Integer.parseInt(time.substring(time.indexOf(":") + 1, time.lastIndexOf(":")));
                        second = Integer.parseInt(time.substring(time.lastIndexOf(":") + 1, time.length()));

                        Calendar then = Calendar.getInstance();

                        then.set(Calendar.YEAR, year);
                        then.set(Calendar.MONTH, month);
                        then.set(Calendar.DAY_OF_MONTH, day);

                        then.set(Calendar.HOUR_OF_DAY, hour);
                        then.set(Calendar.MINUTE, minute);
                        then.set(Calendar.SECOND, second);

                        Calendar now = Calendar.getInstance();
                        int _years = 0;
                        int _weeks = 0;
                        int _days = 0;
                        int _hours = 0;
                        int _minutes = 0;
                        int _seconds = 0;
                        // Elapsed whole seconds. A future time gives a negative value, so every
                        // unit stays below 1 and the default is kept.
                        long _elapsed = (now.getTimeInMillis() - then.getTimeInMillis()) / 1000;
                        // A year counts as 365 days, and the year label has a space ("2 y") unlike
                        // the other units.
                        _years = (int) (_elapsed / (365 * 24 * 3600));
                        _weeks = (int) (_elapsed / (7 * 24 * 3600));
                        _days = (int) (_elapsed / (24 * 3600));
                        _hours = (int) (_elapsed / 3600);
                        _minutes = (int) (_elapsed / 60);
                        _seconds = (int) _elapsed;

                        // Each later check overwrites the earlier ones, so the largest unit with a
                        // value of at least 1 wins.
                        if (_seconds >= 1) interval = _seconds + "s";
                        if (_minutes >= 1) interval = _minutes + "m";
                        if (_hours >= 1) interval = _hours + "h";
                        if (_days >= 1) interval = _days + "d";
                        if (_weeks >= 1) interval = _weeks + "w";
                        if (_years >= 1) interval = _years + " y";
                    }
                } catch (NumberFormatException e) {
                }
            }
        } else {
            return interval;
        }
        return interval;
    }

    public boolean isPermissionGranted(String key) {
        // Before API 23 permissions are granted at install time, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(this, key) == PackageManager.PERMISSION_GRANTED;
    }

    public void setShowDonationIntro(boolean flag) {
        showDonationIntro = flag;
    }

    public boolean isShowDonationIntro() {
        return showDonationIntro;
    }

    public void setConnectivityListener(WifiBroadcastReceiver.WifiReceiverListener listener) {
        // The listener is a static field on WifiBroadcastReceiver, so only the most recent caller
        // is notified, and it stays referenced until it is replaced.
        WifiBroadcastReceiver.connectivityReceiverListener = listener;
    }

    public String getBaseUrl() {
        // Falls back to the built-in online address when nothing is stored.
        return getSharedPreferences().getString("base_url", "https://api.library.example/");
    }

    public void setBaseUrl(String url) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("base_url", url);
        editor.commit();
        // Any URL other than API.DOMAIN_ONLINE, compared ignoring case, switches the app into
        // offline mode. isOffline, getActiveUser and saveUserData all follow this flag.
        if(url.equalsIgnoreCase(API.DOMAIN_ONLINE)) setStatusOffline(false);
        else setStatusOffline(true);
    }

    public void setCloseDialog(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_close_dialog", flag);
        editor.commit();
    }

    public boolean isCloseDialog() {
        return getSharedPreferences().getBoolean("status_close_dialog", false);
    }

    public void setCloseTopBar(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_close_topbar", flag);
        editor.commit();
    }


    public boolean isOffline() {
        // Defaults to online when the flag was never written or preferences were cleared.
        return getSharedPreferences().getBoolean("status_offline", false);
    }

    public void setStatusOffline(boolean flag) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("status_offline", flag);
        editor.commit();
    }

    public void showLandingPage(Context context) {
        Intent intent = new Intent(context, LandingPageActivity.class);
        // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK removes whatever was
        // already on the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void saveLastDLSStatus() {
        // Requires dls to be set; its id and the current offline flag are saved as the last login
        // state.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        log(this, "save dls " + isOffline() + " " + dls.getId());
        editor.putBoolean("last_login_offline", isOffline());
        editor.putInt("dls_id", dls.getId());
        editor.commit();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every base context given to the application is first wrapped by LocaleManager, so
        // resources resolve in its chosen language from the start.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the chosen locale after a system configuration change.
        LocaleManager.setLocale(this);
    }

    public void saveAccessTokenOpac(JSONObject data) {
        // OPAC tokens use their own keys, separate from the main access_token, and each is saved
        // only if present.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        try {
            if (data.has("access_token")) {
                editor.putString("access_token_opac", data.getString("access_token"));
            }
            if (data.has("refresh_token")) {
                editor.putString("refresh_token_opac", data.getString("refresh_token"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.commit();
    }

    /**
     * Asks the OPAC service for new tokens, sending the stored refresh token as a bearer header.
     * On a success code the new tokens are saved; on a Volley error a long toast shows the error.
     * A null activity skips the call.
     */
    public void refreshTokenOpac(final Activity activity) {
        if (activity == null) return;
        log(activity, "refreshTokenOpac");
        final Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                log(activity, "onResponse");
                ResponseParser parser = new ResponseParser(activity, response);
                try {
                    if (parser.getMeta().getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject data = parser.getDataObject();
                        saveAccessTokenOpac(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                log(activity, "onErrorResponse");
                longToast(error.toString());
            }
        };
        // Posts with no body. The header is built when Volley sends the request, so it uses the
        // refresh token stored at that moment.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://opac.library.example:8000/auth/refresh", null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + getRefreshTokenOpac());
                return headers;
            }
        };

        log(activity, request.getUrl());
        // The tag lets callers cancel this request through the shared queue.
        request.setTag("refresh_token");
        getRequestQueue().add(request);
    }

    public String getTokenOpac() {
        return getSharedPreferences().getString("access_token_opac", "");
    }

    public String getRefreshTokenOpac() {
        return getSharedPreferences().getString("refresh_token_opac", "");
    }

    public boolean isLoggedInOpac() {
        // Same rule as isLoggedIn, applied to the OPAC token.
        return getSharedPreferences().getString("access_token_opac", "").length() > 0;
    }

    public void updateProfile(boolean flag) {
        // Uses the ACTION_UPDATE_PROFILE string as the preference key, so generateGeneralVariable
        // must have run first.
        getSharedPreferences().edit().putBoolean(ACTION_UPDATE_PROFILE, flag).commit();
    }


    /**
     * Built once by getRequiredPermissions and reused afterwards.
     */
    String[] permissions;

    public String[] getRequiredPermissions() {
        // Chooses storage permissions by SDK level. Below API 30 WRITE_EXTERNAL_STORAGE is added;
        // below API 33 READ_EXTERNAL_STORAGE is added, otherwise the three READ_MEDIA permissions.
        // So an API 29 device needs both storage permissions, API 31 only the read one, and API 33
        // the three media ones.
        if (permissions == null) {
            List<String> _permissions = new ArrayList<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                _permissions.add(WRITE_EXTERNAL_STORAGE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                _permissions.add(READ_EXTERNAL_STORAGE);
            else {
                _permissions.add(READ_MEDIA_AUDIO);
                _permissions.add(READ_MEDIA_IMAGES);
                _permissions.add(READ_MEDIA_VIDEO);
            }

            permissions = new String[_permissions.size()];
            _permissions.toArray(permissions);
        }
        return permissions;
    }

    public boolean checkPermissions() {
        // Stops at the first missing permission; an empty list would count as granted.
        boolean isGranted = true;
        for (int i = 0; i < getRequiredPermissions().length; i++) {
            if (!isPermissionGranted(getRequiredPermissions()[i])) {
                isGranted = false;
                break;
            }
        }
        return isGranted;
    }

    public boolean isMdrmBook(String contentUrl) {
        // Matches ".mdrm" anywhere in the URL, including in a query string.
        return contentUrl.contains(".mdrm");
    }

    public int getOfflineUserId() {
        // Reads the same key that saveUserData writes in offline mode; returns 0 when none is
        // stored.
        return getSharedPreferences().getInt("user_id_offline", 0);
    }

    public void log(final Object context, final String message) {
    }

    public void reportScreen(String screenName) {
    }

    public void reportEvent(String category, String action, String label, long value) {
    }

    private void setupChuckerErrors() {}
}
