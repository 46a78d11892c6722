/*
 * Screen for user or author details; the loadwhat extra picks which.
 */
package mam.reader.ilibrary.user;

import androidx.fragment.app.FragmentActivity;

public class UserDetail extends FragmentActivity {

    public static final int LOAD_USER = 1;
    public static final int LOAD_AUTHOR = 2;
}
