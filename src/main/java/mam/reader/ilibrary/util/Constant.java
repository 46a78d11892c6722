/*
 * Gathers preference keys for the session and twitter tokens, the twitter consumer credentials,
 * and the folders where images, books and temporary files live.
 */
package mam.reader.ilibrary.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Constant {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String EMAIL = "email";
    public static final String TOKEN_CREATED = "token_created";
    public static final String TOKEN_EXPIRED = "token_expired";

    public static final String TWITTER_ACCESS_TOKEN_KEY = "twitter_access_token";
    public static final String TWITTER_ACCESS_TOKEN_SECRET_KEY = "twitter_access_token_secret";
    // set these value with your own value
    public static final String TWITTER_CONSUMER_KEY = "";
    public static final String TWITTER_CONSUMER_SECRET = "";

    /**
     * Built when the class loads, under shared external storage; nothing here creates the folder,
     * so start-up code must make it.
     */
    public static File imageDirectory = new File(Environment.getExternalStorageDirectory(), "iMartapura/images");
    /**
     * A .nomedia marker keeps media scanners from listing the cached images in the gallery.
     */
    public static File noMediaFile = new File(imageDirectory, ".nomedia");

    /**
     * Each call builds a new File under the app's own external folder, so books and temp files are
     * removed with the app.
     */
    public static File bookDirectory(Context context) {
        return new File(context.getExternalFilesDir(null), "books");
    }

    public static File tempDirectory(Context context) {
        return new File(context.getExternalFilesDir(null), "temp");
    }
}
