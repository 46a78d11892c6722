/*
 * Checks the app's local session handling under Robolectric, with no server involved: reader page
 * broadcasts, the connectivity callback, stored tokens and user, offline mode chosen by base URL,
 * file housekeeping, time parsing, permissions per SDK level, free space and the forced language.
 * Each test gets the application from setUp. Some tests null app.user or app.permissions so that
 * the next getter rebuilds its value from stored state instead of returning the cached one.
 */
package mam.reader.ilibrary.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.radaee.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.model.olcm.DLS;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.model.user.Student;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.olcm.WifiBroadcastReceiver;
import mam.reader.ilibrary.util.Constant;
import mam.reader.imartapura.R;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    AksaramayaApp app;

    @Before
    public void setUp() {
        app = (AksaramayaApp) RuntimeEnvironment.getApplication();
    }

    void readerBroadcast(String kind, int page) {
        // The action and extra are built from kind. For example, "last" gives the
        // BOOKREADER_LAST_PAGE_CALLBACK action carrying a last_page extra.
        Intent intent = new Intent("com.bookreader.action.BOOKREADER_" + kind.toUpperCase() + "_PAGE_CALLBACK");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.putExtra(kind + "_page", page));
        // LocalBroadcastManager delivers through a main-thread handler, so the looper must be
        // idled before the receiver has run.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readerPagesAreKeptForTheBookAndUser() {
        PreferenceManager reader = PreferenceManager.Companion.getInstance();
        reader.putString("user_id", "7");
        // Keys are TEMP_BOOK_ID, then "_", the user id read from the reader's own preference
        // store, and "_". With "7" the stored keys end in _7_total_page and so on.
        String key = AksaramayaApp.TEMP_BOOK_ID + "_7_";
        readerBroadcast("total", 120);
        readerBroadcast("current", 30);
        readerBroadcast("last", 50);
        // The stored last page stays 50 after this 40, so a lower last page never replaces a
        // higher one.
        readerBroadcast("last", 40);
        assertEquals(120, reader.getInt(key + "total_page", 0));
        assertEquals(30, reader.getInt(key + "current_page", 0));
        assertEquals(50, reader.getInt(key + "last_page", 0));
    }

    @Test
    public void theConnectivityListenerHearsTheNetworkState() {
        final Boolean[] heard = {null};
        app.setConnectivityListener(new WifiBroadcastReceiver.WifiReceiverListener() {
            @Override
            public void onNetworkConnectionChanged(boolean isConnected) {
                heard[0] = isConnected;
            }
        });
        // Robolectric starts with a connected active network, so the first broadcast reports true.
        // Clearing the active network below makes the next one report false.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.TRUE, heard[0]);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(Boolean.FALSE, heard[0]);
    }

    /**
     * Each library id becomes one Student. An empty list is stored as "[]", as the offline case in
     * the session test shows.
     */
    static Profile profile(int id, int... libraryIds) {
        User user = new User();
        user.setId(id);
        user.setUsername("reader" + id + "@example.com");
        Profile profile = new Profile();
        profile.setUser(user);
        profile.setStudent(new java.util.ArrayList<Student>());
        for (int libraryId : libraryIds) {
            Student student = new Student();
            student.setLibraryId(libraryId);
            profile.getStudent().add(student);
        }
        return profile;
    }

    @Test
    public void theSessionKeepsTokensAndTheOnlineAndOfflineUser() throws Exception {
        assertFalse(app.isLoggedIn());
        // A token with no created or expired fields is still enough to count as logged in.
        app.saveAccessToken(new JSONObject("{\"access_token\":\"t1\"}"));
        assertTrue(app.isLoggedIn());
        assertEquals("t1", app.getToken());
        app.saveAccessToken(new JSONObject("{\"access_token\":\"t2\",\"token_created\":\"c\",\"token_expired\":\"e\"}"));
        assertEquals("t2", app.getToken());
        assertEquals("e", app.getSharedPreferences().getString(Constant.TOKEN_EXPIRED, ""));

        app.saveUserData(profile(5, 1, 2));
        // Clearing the cached user makes getActiveUser rebuild it from preferences, which proves
        // saveUserData persisted the profile.
        app.user = null;
        assertEquals(5, app.getActiveUser().getId());
        assertEquals("reader5@example.com", app.getActiveUser().getUsername());
        assertEquals("[1,2]", app.getSharedPreferences().getString("library_ids", ""));
        assertEquals(0, app.getOfflineUserId());

        app.setBaseUrl(API.DOMAIN_OFFLINE);
        // While offline, saveUserData sets the offline user id and leaves user_id at 5.
        // library_ids is a single shared key, though, so it is overwritten with "[]".
        app.saveUserData(profile(9));
        app.user = null;
        assertEquals(9, app.getActiveUser().getId());
        assertEquals(9, app.getOfflineUserId());
        assertEquals(5, app.getSharedPreferences().getInt("user_id", 0));
        assertEquals("[]", app.getSharedPreferences().getString("library_ids", ""));

        app.updateProfile(true);
        assertTrue(app.getSharedPreferences().getBoolean(AksaramayaApp.ACTION_UPDATE_PROFILE, false));
    }

    @Test
    public void theBaseUrlDecidesOfflineAndTheDlsStatusIsKept() {
        app.setBaseUrl(API.DOMAIN_OFFLINE);
        assertTrue(app.isOffline());
        assertEquals(API.DOMAIN_OFFLINE, app.getBaseUrl());
        // Any address other than DOMAIN_OFFLINE counts as online, here the online domain in
        // capitals.
        app.setBaseUrl(API.DOMAIN_ONLINE.toUpperCase());
        assertFalse(app.isOffline());

        app.dls = new DLS();
        app.dls.setId(4);
        app.saveLastDLSStatus();
        assertEquals(4, app.getSharedPreferences().getInt("dls_id", 0));
        // The default of true proves a false was actually written, because the base URL set above
        // is online.
        assertFalse(app.getSharedPreferences().getBoolean("last_login_offline", true));
    }

    @Test
    public void housekeepingClearsFilesButTheUsersOwn() throws Exception {
        app.getSharedPreferences().edit().putString(Constant.EMAIL, "me@example.com").commit();
        File files = app.getFilesDir();
        File own = new File(files, ".me@example.com_book.pdf");
        File epub = new File(files, ".me@example.com_book.epub");
        File other = new File(files, "other");
        File cached = new File(app.getCacheDir(), "dir/cached");
        File temp = new File(Constant.tempDirectory(app), "dir/extracted");
        assertTrue(own.createNewFile() && epub.createNewFile() && other.mkdir());
        assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
        assertTrue(temp.getParentFile().mkdirs() && temp.createNewFile());

        // clearEpubFiles removes EPUBs even when they carry the user's own prefix.
        // clearDirectories then removes everything else except the user's PDF, nested files
        // included. The cache and temp directories themselves remain, but empty.
        app.clearEpubFiles();
        assertFalse(epub.exists());
        assertTrue(own.exists() && other.exists());
        app.clearDirectories();
        assertTrue(own.exists());
        assertFalse(other.exists());
        assertArrayEquals(new String[0], app.getCacheDir().list());
        assertArrayEquals(new String[0], Constant.tempDirectory(app).list());

        File blocked = new File(files, "books");
        assertTrue(blocked.createNewFile());
        // A plain file in the place of a wanted directory is replaced by a directory.
        app.createDirectory(blocked);
        assertTrue(blocked.isDirectory());

        // The value is written to a file named with a leading dot, so it is read back as ".path".
        // A file that does not exist gives null.
        app.copyToFilesDir("path", "/sdcard/book.pdf");
        assertEquals("/sdcard/book.pdf", app.readText(".path"));
        assertNull(app.readText("missing"));
    }

    @Test
    public void timesAreReadWithEitherSeparator() {
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now.getTime());
        assertTrue(app.past("2000-01-01 10:00:00"));
        // Both a space and a T separator are accepted, with or without fractional seconds. Empty
        // or malformed input gives false rather than throwing.
        assertTrue(app.past("2000-01-01T10:00:00.123"));
        assertFalse(app.past("2999-01-01T10:00:00"));
        assertFalse(app.past(""));
        assertFalse(app.past("2000-0x-01 10:00:00"));

        String interval = app.getString(R.string.interval);
        // Builds a time exactly one year back: the current year minus one, then today's timestamp
        // from index 4 (month, day and time), with the space turned into T and ".5" appended as a
        // fraction.
        assertEquals("1 y", app.getInterval((now.get(Calendar.YEAR) - 1) + today.substring(4).replace(' ', 'T') + ".5"));
        // Null, empty, date-only and malformed input all give the interval string resource as a
        // fallback.
        assertEquals(interval, app.getInterval(""));
        assertEquals(interval, app.getInterval(null));
        assertEquals(interval, app.getInterval("2000-01-01"));
        assertEquals(interval, app.getInterval("2000-0x-01 10:00:00"));
    }

    @Test
    public void permissionsFollowTheSdkLevel() {
        // At the SDK level these tests run on, the three READ_MEDIA permissions are required.
        // checkPermissions is true only once all three are granted.
        assertEquals(Arrays.asList(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO),
                Arrays.asList(app.getRequiredPermissions()));
        assertFalse(app.isPermissionGranted(READ_MEDIA_AUDIO));
        shadowOf(app).grantPermissions(READ_MEDIA_AUDIO, READ_MEDIA_IMAGES);
        assertFalse(app.checkPermissions());
        shadowOf(app).grantPermissions(READ_MEDIA_VIDEO);
        assertTrue(app.checkPermissions());

        int sdk = Build.VERSION.SDK_INT;
        try {
            // SDK_INT is lowered to P, and the cached list is nulled so it is rebuilt for that
            // level. The finally block restores the real value for the tests that follow.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            app.permissions = null;
            assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE),
                    Arrays.asList(app.getRequiredPermissions()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void freeSpaceIsThatOfTheStorage() {
        assertEquals(app.getFilesDir().getFreeSpace(), app.getInternalStorageFreeSpace());
        File external = Environment.getExternalStorageDirectory();
        assertEquals(external.getFreeSpace(), app.getExternalStorageFreeSpace());
        ShadowEnvironment.setExternalStorageRemovable(external, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A removable storage still reports its free space while mounted. Once unmounted, the app
        // returns -1.
        assertEquals(external.getFreeSpace(), app.getExternalStorageFreeSpace());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(-1, app.getExternalStorageFreeSpace());
    }

    @Test
    public void theLanguageStaysAfterAConfigurationChange() {
        Configuration english = new Configuration(app.getResources().getConfiguration());
        english.setLocale(Locale.ENGLISH);
        app.getResources().updateConfiguration(english, null);
        // After a change to English, the app puts its forced "in" locale back into the resources.
        app.onConfigurationChanged(english);
        assertEquals("in", AksaramayaApp.LANG);
        assertEquals(new Locale("in"), app.getResources().getConfiguration().getLocales().get(0));
    }
}
