/*
 * logOut here clears nothing, unlike Facebook's, which signs the user out.
 */
package com.facebook.login;

/**
 * Stand-in for Facebook's sign-in (a service that is not rebuilt here): no one is ever signed in.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
