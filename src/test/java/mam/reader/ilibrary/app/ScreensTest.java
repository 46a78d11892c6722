/*
 * Robolectric tests for AksaramayaApp's screen helpers, run on a fresh LandingPageActivity:
 * navigation intents and request codes, login gating of book details by a stored access token,
 * share choosers, dialog fragments and toasts, tab colouring, image placeholders and display
 * options, and twitter setup from stored tokens. Each test calls an app helper and reads back the
 * started intents, dialogs or view state through Robolectric shadows, idling the main looper
 * wherever a fragment transaction or click is posted.
 */
package mam.reader.ilibrary.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.AlertDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.user.UserDetail;
import mam.reader.ilibrary.util.AnimateFirstDisplayListener;
import mam.reader.ilibrary.util.Constant;
import mam.reader.ilibrary.view.MocoTextView;
import mam.reader.imartapura.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    AksaramayaApp app;
    LandingPageActivity activity;

    @Before
    public void setUp() {
        app = (AksaramayaApp) RuntimeEnvironment.getApplication();
        // A resumed host, so dialog fragments and their transactions can run.
        activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
    }

    ShadowActivity.IntentForResult openBookDetail(String extension) {
        // Book 42, opened as from the current tab with from-where 2; the extras should pass
        // through unchanged.
        app.openBookDetail(activity, 42, extension, true, 2);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void navigationOpensTheScreens() {
        // goHome starts the landing page from the app context and finishes the calling screen.
        app.goHome(activity);
        assertEquals(LandingPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        app.showLandingPage(activity);
        Intent landing = shadowOf(activity).getNextStartedActivity();
        // Together these flags clear the back stack, so the landing page becomes the only screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, landing.getFlags());

        // No access token is stored yet, so asking for details sends the user to login for result
        // first.
        ShadowActivity.IntentForResult login = openBookDetail("mp4");
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(AksaramayaApp.LOGIN_REQUEST_CODE, login.requestCode);

        // Once a token is stored, the same call opens the detail screen.
        app.getSharedPreferences().edit().putString(Constant.ACCESS_TOKEN, "t").commit();
        ShadowActivity.IntentForResult video = openBookDetail("mp4");
        // mp4 maps to VideoDetail, while pdf and a null extension both fall back to BookDetail.
        assertEquals(VideoDetail.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(LandingPageActivity.REQUEST_OPEN_BOOK, video.requestCode);
        assertEquals(42, video.intent.getLongExtra("bookId", 0));
        assertEquals("mp4", video.intent.getStringExtra("extension"));
        assertTrue(video.intent.getBooleanExtra(BookDetail.BUNDLE_PARAM_IS_FROM_CURRENT_TAB, false));
        assertEquals(2, video.intent.getIntExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, 0));
        assertEquals(BookDetail.class.getName(), openBookDetail("pdf").intent.getComponent().getClassName());
        assertEquals(BookDetail.class.getName(), openBookDetail(null).intent.getComponent().getClassName());

        // Each detail helper starts its screen with the model as a serializable extra.
        app.openEpustakaDetail(activity, new ELibrary());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpustakaActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getSerializableExtra("elibrary") instanceof ELibrary);
        app.openAuthorDetail(activity, new Author());
        intent = shadowOf(activity).getNextStartedActivity();
        // Authors and users share UserDetail; the loadwhat extra tells it which to load.
        assertEquals(UserDetail.LOAD_AUTHOR, intent.getIntExtra("loadwhat", 0));
        assertTrue(intent.getSerializableExtra("author") instanceof Author);
        app.openUserDetail(activity, new User());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals(UserDetail.LOAD_USER, intent.getIntExtra("loadwhat", 0));
        assertTrue(intent.getSerializableExtra("user") instanceof User);
    }

    @Test
    public void sharingStartsAChooser() {
        // The text goes in EXTRA_TEXT and the link in EXTRA_SUBJECT.
        app.shareLinkOrText(activity, "A good book", "http://books.example/42");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("A good book", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://books.example/42", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Images go out as a JPEG stream whose URI is parsed from the given string.
        app.shareImage(activity, "file:///cover.jpg", "caption");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.parse("file:///cover.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    AlertDialog shown(String tag) {
        // Showing a dialog fragment commits a transaction that runs on the main looper, so idle
        // before looking it up by tag.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dialogsAndToastsShowTheirText() {
        // showDialog joins title and message with a comma into one message and adds a Close
        // button.
        app.showDialog(activity, "Oops", "try again");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oops, try again", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // A one-element array lets the anonymous listener write back the chosen action.
        final int[] action = {0};
        app.showAlertDialog(activity, new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogAction(int chosen) {
                action[0] = chosen;
            }
        }, 9, "Delete", "Delete the book?", "Yes");
        dialog = shown("alert-dialog");
        assertEquals("Delete", shadowOf(dialog).getTitle().toString());
        assertEquals("Delete the book?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Click, then idle so the posted click handling reaches the listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(9, action[0]);

        // All three succeed variants use the succeed-dialog tag, so each is dismissed before the
        // next lookup finds the newer one.
        app.showSucceedDialog(activity, "Done", "Saved");
        assertEquals("Saved", shadowOf(shown("succeed-dialog")).getMessage().toString());
        shown("succeed-dialog").dismiss();
        app.showSucceedDialog2(activity, "Done 2", "Saved 2");
        assertEquals("Done 2", shadowOf(shown("succeed-dialog")).getTitle().toString());
        shown("succeed-dialog").dismiss();
        app.showSucceedDialog3(activity, "Done 3", "Saved 3");
        assertEquals("Saved 3", shadowOf(shown("succeed-dialog")).getMessage().toString());

        app.longToast("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        app.shortToast("short");
        assertEquals("short", ShadowToast.getTextOfLatestToast());
    }

    /** views with ids: layouts, labels, sublabels (text views) and forms */
    int[][] tabs(int count) {
        LinearLayout root = new LinearLayout(activity);
        // ids[kind][i] is the i-th view of that kind; generated ids keep all of them distinct.
        int[][] ids = new int[4][count];
        for (int kind = 0; kind < 4; kind++) {
            for (int i = 0; i < count; i++) {
                // Labels and sublabels are text views so their text colour can be read; layouts
                // and forms are plain containers.
                View view = kind == 1 || kind == 2 ? new MocoTextView(activity) : new LinearLayout(activity);
                ids[kind][i] = View.generateViewId();
                view.setId(ids[kind][i]);
                root.addView(view);
            }
        }
        // Makes these views the screen content, so the app helpers can find them by id.
        activity.setContentView(root);
        return ids;
    }

    int background(int id) {
        // Expects the helper to set a plain colour background; any other drawable fails the cast.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    int text(int id) {
        return ((MocoTextView) activity.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void setActiveTabColoursTheChosenTab() {
        int[][] ids = tabs(3);
        int active = app.getResources().getColor(R.color.base_color), deactive = app.getResources().getColor(R.color.deactive);
        ViewPager pager = new ViewPager(activity);
        // A minimal three-page adapter, so setCurrentItem(2) stays in range.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Selecting 0 then 2 checks that the earlier active tab is reset to the deactive colour.
        app.setActiveTab(activity, 0, ids[0], ids[1], pager);
        app.setActiveTab(activity, 2, ids[0], ids[1], pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(active, background(ids[0][2]));
        assertEquals(active, text(ids[1][2]));
        assertEquals(deactive, background(ids[0][0]));
        assertEquals(deactive, text(ids[1][0]));

        // The four-array form marks the active tab with a blue background and black labels, hides
        // its form view, and leaves the others visible.
        int blue = app.getResources().getColor(R.color.blue), black = app.getResources().getColor(R.color.black);
        app.setActiveTab(activity, 0, ids[0], ids[1], ids[2], ids[3]);
        app.setActiveTab(activity, 1, ids[0], ids[1], ids[2], ids[3]);
        assertEquals(blue, background(ids[0][1]));
        assertEquals(black, text(ids[1][1]));
        assertEquals(black, text(ids[2][1]));
        assertEquals(View.GONE, activity.findViewById(ids[3][1]).getVisibility());
        assertEquals(deactive, background(ids[0][0]));
        assertEquals(deactive, text(ids[2][0]));
        assertEquals(View.VISIBLE, activity.findViewById(ids[3][0]).getVisibility());
    }

    @Test
    public void imagesHaveTheirPlaceholdersAndOptions() {
        // Each pair is a variant code and its expected placeholder; an unknown code such as 99
        // falls back to the avatar.
        int[][] variants = {{AksaramayaApp.BOOK_COVER, R.drawable.cover}, {AksaramayaApp.USER_AVATAR, R.drawable.avatar},
                {AksaramayaApp.USER_BADGE, R.drawable.badges}, {AksaramayaApp.EPUSTAKA_LOGO, R.drawable.epustaka},
                {99, R.drawable.avatar}};
        for (int[] variant : variants) {
            // getCreatedFromResId tells which drawable resource the placeholder came from.
            assertEquals(variant[1], shadowOf(app.getDefaultAvatar(variant[0])).getCreatedFromResId());
        }
        // Different arguments give the same instance, so each option kind is one shared object.
        assertSame(app.getSimpleDisplayOption(1), app.getSimpleDisplayOption(2));
        assertTrue(app.getSimpleDisplayOption(1).getDisplayer() instanceof SimpleBitmapDisplayer);
        assertSame(app.getCircleDisplayOption(1), app.getCircleDisplayOption(2));
        assertTrue(app.getCircleDisplayOption(1).getDisplayer() instanceof CircleBitmapDisplayer);
        assertSame(app.getRoundDisplayOption(1), app.getRoundDisplayOption(2));
        assertTrue(app.getRoundDisplayOption(1).getDisplayer() instanceof RoundedBitmapDisplayer);
        assertTrue(app.getFirstAnimationDisplay() instanceof AnimateFirstDisplayListener);
        assertSame(app.getFirstAnimationDisplay(), app.getFirstAnimationDisplay());
        assertTrue(app.getUniversalImageLoader().isInited());
    }

    @Test
    public void twitterIsConfiguredFromTheStoredTokens() {
        // The consumer credentials come straight from Constant.
        assertEquals(Constant.TWITTER_CONSUMER_KEY, app.getTwitterConfig().getOAuthConsumerKey());
        assertEquals(Constant.TWITTER_CONSUMER_SECRET, app.getTwitterConfig().getOAuthConsumerSecret());
        // Tokens saved after getTwitterConfig still reach getTwitter, so it reads the stored
        // tokens when it is called.
        app.getSharedPreferences().edit().putString(Constant.TWITTER_ACCESS_TOKEN_KEY, "token")
                .putString(Constant.TWITTER_ACCESS_TOKEN_SECRET_KEY, "secret").commit();
        assertEquals("token", app.getTwitter().getConfiguration().getOAuthAccessToken());
        assertEquals("secret", app.getTwitter().getConfiguration().getOAuthAccessTokenSecret());
        assertNotNull(app.getImageUploader());
    }
}
