package com.galmetia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.solvaria.Logger;
import com.galmetia.managers.AppLifecycleListener;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.ScreenLockManager;
import com.galmetia.managers.Preferences;

import java.util.Locale;

/**
 * Base activity that applies the saved language, asks for an unlock each time the app comes to the
 * foreground, and can hide content from screenshots.
 */
public abstract class CustomActivity extends AppCompatActivity implements AppLifecycleListener.ForegroundListener {
    private ScreenLockManager lockHelper;

    /**
     * The flag is static because it is shared across all activities. It skips exactly one unlock
     * prompt when the app returns from a started-for-result activity.
     */
    private static boolean resultPending;

    @Override
    protected void attachBaseContext(Context base) {
        String lang = LanguageManager.getSavedLanguage(base);
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, new Locale(lang)));
    }

    void markResultPending() {
        CustomActivity.resultPending = true;
    }

    // Asks for unlock, unless the app comes back from an activity started for a result
    @Override
    public void onForeground() {
        if (!CustomActivity.resultPending) {
            if (this.lockHelper == null)
                this.lockHelper = new ScreenLockManager(this);

            // The unlock result comes back to onActivityResult under request code 19283.
            this.lockHelper.promptUnlock(19283);
        } else {
            CustomActivity.resultPending = false;
        }
    }

    void exitApp() {
        CustomActivity.resultPending = false;
        this.finishAffinity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from a screen of this app comes without the app leaving the foreground, so the
        // skip it set must not linger until the next real return to the app.
        CustomActivity.resultPending = false;

        // Any result other than OK for the unlock request closes every activity in the task.
        if (requestCode == 19283 && resultCode != RESULT_OK) {
            try {
                this.exitApp();
            } catch (Exception e) {
                Logger.logException("CustomActivity onActivityResult", e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MonitoApplication.getInstance().register(this);

        // FLAG_SECURE is set in onCreate, before content is shown, so that screenshots and
        // recent-app previews are blocked.
        if (Preferences.SecurityPrefs.isHideContent(this))
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    // The screen in front receives the foreground calls: the one that registered in onCreate may
    // have been closed since.
    @Override
    protected void onStart() {
        MonitoApplication.getInstance().register(this);
        super.onStart();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Negative request codes start no result flow, so they must not skip the next unlock.
        if (requestCode >= 0) {
            CustomActivity.resultPending = true;
        }

        super.startActivityForResult(intent, requestCode);
    }
}
