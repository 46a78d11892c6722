/*
 * Screen whose task callback takes a prepared file path and swaps its whole content for a new
 * video view that plays that file at once.
 */
package mam.reader.ilibrary.bookdetail;

import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import mam.reader.ilibrary.app.AksaramayaApp;

public class BookDetail extends FragmentActivity implements AksaramayaApp.OnTaskCompletedListener {

    public static final String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "is_from_current_tab";
    public static final String BUNDLE_PARAM_FROM_WHERE = "from_where";

    /**
     * @param result the prepared audio or video file
     */
    @Override
    public void onTaskCompleted(String result) {
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        // Set the path before start, so the view has a source when playback begins.
        videoView.setVideoPath(result);
        videoView.start();
    }
}
