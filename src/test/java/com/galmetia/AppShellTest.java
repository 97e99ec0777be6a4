/*
 * Covers the parts of the app around its screens: first-run tutorial, app lock, language, hidden
 * content, drawer items and Back. Tutorial steps are found by searching the window's view tree for
 * a visible ShowcaseView. The app-lock tests rebuild the static process lifecycle and lock state
 * first, drive activities through pause, stop, restart and resume, and watch for a
 * device-credential prompt started for a result; Screen records which instance asked. The other
 * tests set preferences before building an activity, open drawer items through
 * onNavigationItemSelected, and read the intents, dialogs and snackbars that Robolectric records.
 */
package com.galmetia;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.galmetia.managers.Preferences;
import com.solvaria.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The app shell: first-run tutorial, app lock, language, hidden content, the drawer's extra items, Back. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /** Any other screen of the app; notes which one asked for the credential. */
    public static class Screen extends CustomActivity {
        /**
         * Static so it can be read after the screen is gone; startProcessLifecycle clears it.
         */
        static Activity asking;

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // Recorded before delegating, so any prompt this screen starts is noticed.
            asking = this;
            super.startActivityForResult(intent, requestCode);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Reflection helper that opens private and static fields of library and app classes.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** FileProvider keeps its roots statically, and each test has its own storage directories. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    private static ShowcaseView shownShowcase(View view) {
        // Depth-first search of the view tree for the first ShowcaseView that is currently
        // visible; it returns null when none is.
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE)
            return (ShowcaseView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ShowcaseView found = shownShowcase(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void tutorialShowsItsThreeStepsOnlyOnTheFirstStart() {
        View first = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        for (int step = 1; step <= 3; step++) {
            // Each step appears through posted work, so the looper runs before looking.
            shadowOf(getMainLooper()).idle();
            assertNotNull("step " + step, shownShowcase(first));
            // The showcase's own button moves on to the next step, and after the third the
            // tutorial ends.
            shownShowcase(first).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
        }
        shadowOf(getMainLooper()).idle();
        assertNull(shownShowcase(first));

        // A second start in the same test shows no step, so the finished tutorial was remembered.
        View next = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        shadowOf(getMainLooper()).idle();
        assertNull(shownShowcase(next));
    }

    // ---- app lock ----

    /** ProcessLifecycleOwner and the skip flag are static: each test gets a fresh process lifecycle. */
    private void startProcessLifecycle() throws Exception {
        ((AtomicBoolean) field(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized").get(null)).set(false);
        // Process state is reset field by field: counters at zero, pause and stop marked as sent,
        // and a new registry, as for a process that has not yet started an activity.
        Object owner = ProcessLifecycleOwner.get();
        for (Object[] field : new Object[][]{{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true},
                {"mStopSent", true}, {"mRegistry", new LifecycleRegistry(ProcessLifecycleOwner.get())}})
            field(owner.getClass(), (String) field[0]).set(owner, field[1]);
        // Clears CustomActivity's static pending-result marker, which an earlier test could have
        // left set.
        field(CustomActivity.class, "resultPending").set(null, false);
        Screen.asking = null;
        // Runs the application's start-up again after the reset.
        MonitoApplication.getInstance().onCreate();
        // Installing this provider starts lifecycle dispatching again, since its initialised flag
        // was cleared above.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.galmetia.lifecycle-trojan");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A device reporting a secure credential is needed for a confirm-credential intent to be
        // created.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        setLock(true);
    }

    private void setLock(boolean on) {
        // commit writes synchronously, so the next resume reads the new value.
        app.getSharedPreferences("securityPref", Context.MODE_PRIVATE).edit().putBoolean("isScreenLockSet", on).commit();
    }

    private static void toBackgroundAndBack(ActivityController<?> controller) {
        controller.pause().stop();
        // One second passes ProcessLifecycleOwner's delay before it reports the app stopped, so
        // the restart counts as a return to the foreground.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume();
    }

    private static IntentForResult nextPrompt(Activity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null)
            return null;
        // A prompt must carry this request code and the keyguard's confirm-credential action.
        assertEquals(19283, started.requestCode);
        assertTrue(started.intent.getAction().contains("CONFIRM_DEVICE_CREDENTIAL"));
        return started;
    }

    @Test
    public void lockAsksOnEachComingToForegroundAndRefusalClosesTheApp() throws Exception {
        startProcessLifecycle();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The first start asks at once.
        IntentForResult prompt = nextPrompt(main);
        assertNotNull(prompt);

        // the prompt is itself started for a result: coming back from it asks nothing
        toBackgroundAndBack(controller);
        assertNull(nextPrompt(main));
        // Success leaves MainActivity running.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());

        toBackgroundAndBack(controller);
        // Later returns ask again, and cancelling the prompt finishes MainActivity.
        shadowOf(main).receiveResult(nextPrompt(main).intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lockAsksFromTheScreenInFrontAfterAnInAppResultAndNotWhenOff() throws Exception {
        startProcessLifecycle();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Unlocking first means any later prompt is a new one.
        shadowOf(main).receiveResult(nextPrompt(main).intent, Activity.RESULT_OK, null);

        // a screen of this app opened for a result and closed again: the next return asks, from the front screen
        select(main, R.id.navMenuItemCategories);
        main.findViewById(R.id.fab_add_record).performClick();
        IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        // The calls follow the order the framework uses around a screen on top: main pauses, the
        // new screen comes up, main stops; on return the result reaches main before it restarts,
        // and the top screen is destroyed last.
        controller.pause();
        ActivityController<Screen> added = Robolectric.buildActivity(Screen.class).setup();
        controller.stop();
        added.pause();
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        added.stop().destroy();

        toBackgroundAndBack(controller);
        assertNotNull(nextPrompt(main));
        // The prompt came from main; the destroyed Screen, which would have recorded itself in
        // asking, started nothing.
        assertNull("the closed screen asked", Screen.asking);

        setLock(false);
        toBackgroundAndBack(controller);
        // With the lock preference off, no prompt starts.
        assertNull(nextPrompt(main));
    }

    // ---- language and hidden content ----

    @Test
    public void savedLanguageAppliesToEveryScreen() {
        // Stored before any screen is built, so each screen reads it when created.
        Preferences.LanguagePrefs.setCurrentLang(app, "fr");
        Calendar january = Calendar.getInstance();
        january.set(2024, Calendar.JANUARY, 15);
        for (Class<? extends Activity> type : Arrays.asList(MainActivity.class, Screen.class)) {
            // Resetting the default before each build shows that each screen switches the language
            // itself.
            Locale.setDefault(Locale.US);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            assertEquals("fr", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertTrue(android.text.format.DateFormat.getLongDateFormat(screen).format(january.getTime()).contains("janvier"));
            // String.format uses the default locale, so the French decimal comma shows the screen
            // also changed Locale's default.
            assertEquals("1,5", String.format("%.1f", 1.5));
        }
    }

    @Test
    public void hideContentSetsFlagSecure() {
        for (boolean hide : new boolean[]{true, false}) {
            Preferences.SecurityPrefs.setHideContent(app, hide);
            int flags = Robolectric.buildActivity(Screen.class).setup().get().getWindow().getAttributes().flags;
            // FLAG_SECURE is set exactly when hide content is on.
            assertEquals(hide, (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        }
    }

    // ---- drawer ----

    private static void select(MainActivity main, int itemId) {
        // Selects through the drawer's handler, then runs the work it posts.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.mainNavigationView)).getMenu().findItem(itemId));
        shadowOf(getMainLooper()).idle();
    }

    private static Intent clickInAbout(MainActivity main, int viewId, boolean longPress) {
        // Reopens About on each call, since each click closes the dialog.
        select(main, R.id.navMenuItemAbout);
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        if (longPress) view.performLongClick(); else view.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Returns null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertLogUri(Uri uri) {
        // The log is shared through the app's FileProvider under its app-folder root, not as a raw
        // file path.
        assertEquals("content://com.galmetia.fileprovider/app_folder/MonitoLog.txt", uri.toString());
    }

    @Test
    public void aboutShowsVersionRatesSharesAndOpensTheLogOnLongPress() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, R.id.navMenuItemAbout);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textAboutDesc)).getText().toString().startsWith("Version 1.0"));

        // Rate opens the store listing by a market URI.
        assertEquals("market://details?id=com.galmetia", clickInAbout(main, R.id.btnRateMonito, false).getDataString());
        Intent share = clickInAbout(main, R.id.btnShareMonito, false);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.hey_check_out_monito), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent log = clickInAbout(main, R.id.imageViewAboutLogo, true);
        assertEquals("text/plain", log.getType());
        assertLogUri(log.getData());

        // no app can show it: a message says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric does not record an intent no app resolves as
        // started, and the app shows a snackbar instead.
        assertNull(clickInAbout(main, R.id.imageViewAboutLogo, true));
        shadowOf(getMainLooper()).idle();
        TextView message = main.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(main.getString(R.string.error_no_app_found_to_open_logfile), message.getText().toString());
    }

    @Test
    public void feedbackAttachesTheLogOnlyWithStoragePermission() {
        // storage refused at start-up, so no app folder yet
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Denies the start-up storage request, which uses code 59.
        main.onRequestPermissionsResult(59, STORAGE, new int[]{PERMISSION_DENIED});
        for (boolean granted : new boolean[]{false, true}) {
            // Clears earlier intents so the one read next comes from this pass.
            shadowOf(main).clearNextStartedActivities();
            select(main, R.id.navMenuItemSendFeedback);
            // Each feedback tap first asks for storage with code 69, and the email is built once
            // the answer arrives.
            assertEquals(69, shadowOf(main).getLastRequestedPermission().requestCode);
            if (granted)
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
            main.onRequestPermissionsResult(69, STORAGE, new int[]{granted ? PERMISSION_GRANTED : PERMISSION_DENIED});
            // The started intent is a chooser wrapping the email.
            Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", email.getType());
            Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
            // Only a granted request attaches the log.
            if (granted) assertLogUri(log); else assertNull(log);
        }
    }

    @Test
    public void followButtonsOpenTheAppElseTheWebPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnFollowUsInstagram).performClick();
        // Instagram is opened through its app package.
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getPackage());

        // no Facebook app: its web page opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleApp"));
        // Only the web address resolves, so the Facebook button falls back to it.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        main.findViewById(R.id.btnFollowUsFacebook).performClick();
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(web.filterEquals(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void alertsIconShowsARedDotWhileAnAlertIsNew() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = main.findViewById(R.id.app_bar);
        // A new alert at start marks the menu icon with a red dot.
        assertEquals(main.getDrawable(R.drawable.ic_menu_black_red_dot_24dp).getConstantState(), toolbar.getNavigationIcon().getConstantState());

        select(main, R.id.navMenuItemAlerts);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Binds the first row, the newest alert, without a layout pass.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, newest.findViewById(R.id.viewIsAlertNewCircle).getVisibility());
        // Opening the alert clears its new flag in the database and the dot on the icon.
        list.performItemClick(newest, 0, 0);
        assertEquals(main.getDrawable(R.drawable.round_menu_black_24).getConstantState(), toolbar.getNavigationIcon().getConstantState());
        assertEquals(0, (int) new DatabaseHandler(main).queryIntegers("select count(alert_id) from alert where alert_is_new = 1").get(0));
    }

    // ---- Back ----

    @Test
    public void backClosesDrawerThenSelectorThenGoesToTheStartTabThenLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.rootMainDrawerLayout);
        View selector = main.findViewById(R.id.mainLayoutDateSelector);
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigationView);
        // Leaving the start tab, showing the date selector and opening the drawer without
        // animation give Back three layers to close.
        tabs.setSelectedItemId(R.id.bottom_action_graphs);
        main.findViewById(R.id.linearLayoutToolbarTitle).performClick();
        drawer.openDrawer(Gravity.START, false);

        main.onBackPressed();
        // The drawer closes with an animated slide, so time passes before the frame is forced.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // lets the closing slide end, as a drawn frame would
        shadowOf(getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Only the drawer closed, and the selector stays visible.
        assertEquals(View.VISIBLE, selector.getVisibility());

        main.onBackPressed();
        assertEquals(View.GONE, selector.getVisibility());
        // The second Back hides the selector without changing tabs.
        assertEquals(R.id.bottom_action_graphs, tabs.getSelectedItemId());

        main.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.bottom_action_transactions, tabs.getSelectedItemId());
        // The third Back returns to the transactions tab and its fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.linearLayoutMain) instanceof TransactionsFragment);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Only Back on the start tab with nothing open finishes the activity.
        assertTrue(main.isFinishing());
    }
}
