/*
 * Robolectric test that boots AksaramayaApp from the manifest and checks its start-up state in one
 * pass: paging size and toolbar timing, the online base address and online mode, the language, the
 * download broadcast action, the storage folders and .nomedia file, the license values written
 * into the reader library's preferences, and that the launcher intent resolves to a landing page
 * that reaches RESUMED.
 */
package mam.reader.ilibrary.app;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import com.radaee.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.util.Constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostCreatesTheAppFromTheManifestAndOpensTheLauncher() {
        AksaramayaApp app = (AksaramayaApp) RuntimeEnvironment.getApplication();
        assertEquals(20, app.PER_PAGE);
        assertEquals(3000, app.showHideToolbarInterval);
        assertEquals(API.DOMAIN_ONLINE, app.getBaseUrl());
        assertFalse(app.isOffline());
        assertEquals("in", AksaramayaApp.LANG);
        assertEquals("mam.reader.imartapura.download.succeed", AksaramayaApp.ACTION_DOWNLOAD_SUCCESS);
        // These hold only if start-up created the folders and marker file, since Constant just
        // builds the File paths.
        assertTrue(Constant.bookDirectory(app).isDirectory());
        assertTrue(Constant.imageDirectory.isDirectory());
        assertTrue(Constant.tempDirectory(app).isDirectory());
        assertTrue(Constant.noMediaFile.isFile());

        // The reader library keeps its own preferences, which start-up fills with the license
        // fields.
        PreferenceManager reader = PreferenceManager.Companion.getInstance();
        assertEquals(AksaramayaApp.LICENSE_COMPANY, reader.getString("license_company", null));
        assertEquals(AksaramayaApp.LICENSE_EMAIL, reader.getString("license_email", null));
        assertEquals("", reader.getString("license_key", null));
        assertEquals(1, reader.getInt("license_type", 0));

        // The launcher component comes from the manifest, so this also checks the manifest's
        // launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LandingPageActivity.class.getName(), launcher.getComponent().getClassName());
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, launcher).setup().get();
        assertEquals(Lifecycle.State.RESUMED, landing.getLifecycle().getCurrentState());
    }
}
