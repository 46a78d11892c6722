/*
 * Empty screen class, opened for result when no access token is stored.
 */
package mam.reader.ilibrary.login;

import androidx.fragment.app.FragmentActivity;

public class LoginActivity extends FragmentActivity {}
