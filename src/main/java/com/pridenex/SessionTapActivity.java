package com.pridenex;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.audio.AudioReport;

/**
 * Routes the media-notification tap to a single destination and finishes
 * immediately: the lock-screen player while the keyguard is locked,
 * otherwise the app's launcher activity, resolved at runtime via
 * PackageManager.
 */
public final class SessionTapActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object service = getSystemService(Context.KEYGUARD_SERVICE);
        // getSystemService can return null. That case counts as unlocked and takes the launcher
        // path.
        KeyguardManager keyguard = service instanceof KeyguardManager
            ? (KeyguardManager) service
            : null;
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();

        try {
            if (locked) {
                startActivity(
                    new Intent(this, LockScreenActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                // This is null when the package has no launcher activity. Nothing is started then,
                // and this activity still finishes.
                Intent launch = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
                if (launch != null) {
                    // setFlags replaces any existing flags. CLEAR_TOP with SINGLE_TOP reuses a
                    // running instance instead of stacking a new copy.
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launch.setData(Uri.parse("trackplayer://notification.click"));
                    // Replaces the launcher's MAIN action, so the target receives a VIEW intent
                    // carrying this URI.
                    launch.setAction(Intent.ACTION_VIEW);
                    startActivity(launch);
                }
            }
        } catch (Throwable t) {
            AudioReport.log(
                "LockScreen",
                "could not open " + (locked ? "the lock-screen player" : "the app") + ": " + t);
        }
        // Reached on every path, including failure. overridePendingTransition must come right
        // after finish() to take effect.
        finish();
        // No exit animation, so the handoff looks like a plain snap.
        overridePendingTransition(0, 0);
    }
}
