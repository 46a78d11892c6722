package com.aksaramaya.bookreader.activities;

import android.app.Activity;

/**
 * Stand-in for the reader library's book renderer screen, which no registry serves: an empty screen.
 */
public class BookReaderActivity extends Activity {}
