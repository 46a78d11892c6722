package com.aksaramaya.core.app;

import android.app.Application;

/**
 * Stand-in for the maker's core library Application, which no registry serves: a plain Application.
 */
public class MocoApp extends Application {}
