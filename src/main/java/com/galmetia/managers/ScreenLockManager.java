/*
 * Ties the app's own screen-lock setting to the device's credential prompt for a single activity.
 * The setting is read and written through Preferences.SecurityPrefs. promptUnlock only launches
 * the system confirm-credential screen when that setting is on, and the outcome returns to the
 * activity with the request code that was passed in. getLockStatus decides whether the device has
 * a secure lock by whether KeyguardManager yields a confirmation intent.
 */
package com.galmetia.managers;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galmetia.CustomActivity;
import com.galmetia.R;

public class ScreenLockManager {

    private final CustomActivity activity;

    public ScreenLockManager(CustomActivity activity) {
        this.activity = activity;
    }

    public void promptUnlock(int requestCode) {
        if (this.isScreenLockEnabled()) {
            launchCredentialPrompt(requestCode, R.string.unlock_monito, R.string.confirm_your_pin);
        }
    }

    public void launchCredentialPrompt(int requestCode, int requestTitleRes, int requestDescRes) {
        // Below API 21 this does nothing, so the activity receives no result for the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // launch credential prompt from Android OS
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // No intent is produced when the keyguard service is missing or the device has no
            // secure lock, and in that case nothing is launched and no result arrives.
            Intent intent = keyguardManager != null ? keyguardManager.createConfirmDeviceCredentialIntent(activity.getString(requestTitleRes), activity.getString(requestDescRes)) : null;
            if (intent != null) {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    public void setScreenLockEnabled(boolean isScreenLockEnabled) {
        Preferences.SecurityPrefs.setScreenLockSet(activity, isScreenLockEnabled);
    }

    public boolean isScreenLockEnabled() {
        return Preferences.SecurityPrefs.isScreenLockSet(activity);
    }

    public LockStatus getLockStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            // The title and description are empty because this intent is only tested for null and
            // is never started.
            Intent intent = keyguardManager != null ? keyguardManager.createConfirmDeviceCredentialIntent("", "") : null;

            if (intent != null) {
                return LockStatus.PROTECTED;
            } else {
                // no secure lock is set on the device
                return LockStatus.NOT_PROTECTED;
            }
        }
        // Devices below API 21 report NOT_SUPPORTED without the keyguard being queried.
        return LockStatus.NOT_SUPPORTED;
    }

    public enum LockStatus {
        PROTECTED, NOT_PROTECTED, NOT_SUPPORTED, UNKNOWN
    }
}
