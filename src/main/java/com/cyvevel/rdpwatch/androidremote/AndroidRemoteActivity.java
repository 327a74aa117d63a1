package com.cyvevel.rdpwatch.androidremote;

import android.widget.Toast;

import app.menu.BaseActivity;

/** The Android remote viewer and host page (they come with the remote issues); the members used so far. */
public final class AndroidRemoteActivity extends BaseActivity {
    public static int INITIAL_VALUE;

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void actions() {
    }

    public void togglePan() {
    }
}
