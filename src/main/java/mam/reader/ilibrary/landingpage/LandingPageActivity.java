/*
 * Launcher screen; book details are opened from it with REQUEST_OPEN_BOOK.
 */
package mam.reader.ilibrary.landingpage;

import androidx.fragment.app.FragmentActivity;

public class LandingPageActivity extends FragmentActivity {

    public static final int REQUEST_OPEN_BOOK = 101;
}
