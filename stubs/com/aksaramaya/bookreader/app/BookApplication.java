package com.aksaramaya.bookreader.app;

import android.app.Application;

/**
 * Stand-in for the reader library's Application, which no registry serves: a plain Application.
 */
public class BookApplication extends Application {}
