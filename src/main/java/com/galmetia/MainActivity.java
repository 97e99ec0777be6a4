/*
 * The app's main screen. At start it sets up logging, the database schema, storage folders,
 * alarms, notification channels and a background update check. It then hosts one of four content
 * fragments in linearLayoutMain: transactions, graphs, categories or recurrences. The static
 * startDate and endDate hold the selected time period. Options in the toolbar's date panel
 * recompute those dates, save a period code and rebuild the current fragment. Editor activities
 * opened from here report back through onActivityResult with result codes 1 to 9, and the matching
 * adapter is updated at the item position saved when the item was clicked.
 */
package com.galmetia;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.galmetia.dialogs.DatePickerFragment;
import com.galmetia.managers.AlarmOperator;
import com.galmetia.managers.ExcelExporter;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.Preferences.AutoBackupPrefs;
import com.galmetia.managers.Preferences.AutoDeletePrefs;
import com.galmetia.managers.Preferences.NotificationPrefs;
import com.galmetia.managers.Preferences.StartupPrefs;
import com.galmetia.managers.Preferences.TimePeriodPrefs;
import com.galmetia.managers.ViewAnimations;
import com.galmetia.model.Account;
import com.galmetia.model.Category;
import com.galmetia.model.Statement;
import com.galmetia.model.Transaction;
import com.galmetia.services.UpdateCheckerService;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage;
import com.galmetia.utils.ConfirmDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

/**
 * Implements several listener interfaces so that one onNavigationItemSelected serves both the
 * bottom bar and the drawer. One onClick switches on view id for the toolbar title, the period
 * options, the custom date fields and the custom date dialog buttons.
 */
public class MainActivity extends CustomActivity implements BottomNavigationView.OnNavigationItemSelectedListener, NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener, DatePickerFragment.DateSetListener
{
	private CoordinatorLayout coordinatorLayout;
	private DrawerLayout drawerLayout;
	private FloatingTextButton fabAddRecord;
	/**
	 * Row positions of the last category, recurrence and transaction opened for editing.
	 * onActivityResult reads them back to update or remove only that row, so each must be set
	 * before its editor is started.
	 */
	private int recurrenceItemPosition;
	private int categoryItemPosition;
	private int transactionItemPosition;
	/**
	 * Package-private. onActivityResult calls these adapters after an edit, so each must be set
	 * before a result code that uses it arrives.
	 */
	RecurrenceListAdapter recurrenceAdapter;
	CategoryRecyclerAdapter categoryAdapter;
	TransactionListAdapter transactionAdapter;
	/**
	 * The fragment now shown in linearLayoutMain. Its type decides the floating button's action,
	 * which menu items are visible, what Back does and what reloadFragment rebuilds.
	 */
	private android.support.v4.app.Fragment currentFragment = null;
	private NavigationView navigationView;

	private DatabaseHandler database;
	private BottomNavigationView bottomNavigation;
	private View bottomNavigationShadow;
	/**
	 * Static so it survives recreation of the activity within one process. It holds the view id of
	 * the highlighted period option, not a period code; getRadioIdForPeriod converts between the
	 * two.
	 */
	private static int selectedPeriodId = R.id.radioThisMonth;
	private Toolbar toolbar;
	private TextView toolbarTitle;
	private LinearLayout toolbarTitleLayout;
	private ImageView toolbarExpandIcon;
	private TableLayout dateSelectorLayout;
	/**
	 * The custom range dialog. Its two fields are kept in startDateEdit and endDateEdit so that
	 * onClick and onDateSet can read and fill them later.
	 */
	private Dialog dateDialog;
	private EditText startDateEdit, endDateEdit;
	/**
	 * Set while the alerts list is open so that onItemClick can dismiss it. It is cleared again on
	 * dismissal.
	 */
	private Dialog alertsDialog;
	/**
	 * The period bounds are static, so later instances of the activity in the same process keep
	 * the chosen period. minDate and maxDate are the earliest and latest transaction dates from
	 * loadMinMaxDates, and the All time option uses them.
	 */
	static Date startDate, endDate, minDate, maxDate;

	@SuppressLint("WrongThread")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// super.onCreate runs outside the try. Every later step is inside it, so an exception logs
		// and skips the remaining setup instead of crashing.
		super.onCreate(savedInstanceState);
		setTitle("");
		try
		{
			// Initialized first so that every following step, including a failure, can be written
			// to the log file.
			Logger.initLogFile(this);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			Logger.log("------- Monito " + pInfo.versionName + " (" + pInfo.versionCode + ") -------");
			Logger.log("MainActivity: In OnCreate");
			setContentView(R.layout.activity_main);

			// Created before any query. The first-run block, the updater, the alerts icon and the
			// alarm checks all read from it.
			database = new DatabaseHandler(this);

			// On the first launch a meta table is seeded with version 0.0. The preference is set
			// afterwards, so this block runs once per install.
			if (!StartupPrefs.hasRunBefore(this))
			{
				Logger.log("Running for the first time");
				database.executeNonQuery("CREATE TABLE if not exists meta (db_version text not null)");
				database.executeNonQuery("insert into meta (db_version) values ('0.0')");
				StartupPrefs.setHasRunBefore(this, true);
			}
			// Brings the schema up to the latest version; on a fresh install this creates the
			// tables and built-in rows from version 0.0.
			DatabaseUpdater.updateDatabase(this);

			LocaleHelper.applyLocale(this);
			// If storage access is already granted, the folders are made now. Otherwise request
			// code 59 is used, and onRequestPermissionsResult creates them once the user allows
			// it.
			if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			{
				createFolders();
			} else
			{
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 59);
			}

			// Loaded before the date options are used, so that All time has bounds to copy.
			loadMinMaxDates();

			coordinatorLayout = findViewById(R.id.mainCoordiLayout);
			drawerLayout = findViewById(R.id.rootMainDrawerLayout);

			fabAddRecord = (FloatingTextButton) findViewById(R.id.fab_add_record);
			fabAddRecord.setOnClickListener(v -> onFabClick(v));

			navigationView = findViewById(R.id.mainNavigationView);
			navigationView.setNavigationItemSelectedListener(this);
			// A null tint list leaves the drawer icons in their own colors. This lets the
			// unread-alerts icon set in updateAlertsIcon keep its look.
			navigationView.setItemIconTintList(null);

			// Color the donate item in nav menu
			MenuItem donateItem = navigationView.getMenu().findItem(R.id.navMenuItemDonate);
			SpannableString donateTitle = new SpannableString(donateItem.getTitle());
			donateTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.deep_orange_700)), 0, donateTitle.length(), 0);
			donateItem.setTitle(donateTitle);

			toolbar = findViewById(R.id.app_bar);
			setSupportActionBar(toolbar);

			toolbarTitle = toolbar.findViewById(R.id.textViewToolbarTitle);
			toolbarTitleLayout = toolbar.findViewById(R.id.linearLayoutToolbarTitle);
			toolbarTitleLayout.setOnClickListener(this);
			// Borderless ripples exist from API 21. The theme attribute is resolved through a
			// TypedArray, which is recycled before its resource id is used.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				TypedArray styledAttributes = obtainStyledAttributes(
						new int[] { android.R.attr.selectableItemBackgroundBorderless });
				final int selectableItemBackgroundResourceId = styledAttributes.getResourceId(0, 0);
				styledAttributes.recycle();
				toolbarTitleLayout.setBackground(ContextCompat.getDrawable(this, selectableItemBackgroundResourceId));
			}
			toolbarExpandIcon = toolbar.findViewById(R.id.imageToolbarExpand);
			toolbarExpandIcon.setVisibility(View.VISIBLE);

			android.support.v7.app.ActionBar actionBar = getSupportActionBar();
			// updateAlertsIcon picks the navigation icon, with or without the unread dot. The
			// navigation click then opens the drawer instead of acting as Up.
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);

				updateAlertsIcon();

			toolbar.setNavigationOnClickListener(view -> openDrawer(view));
			}

			dateSelectorLayout = findViewById(R.id.mainLayoutDateSelector);
			// Highlights whatever option selectedPeriodId holds. In a fresh process this is This
			// month, until the saved period below replaces it.
			selectDateOption(selectedPeriodId);

			bottomNavigation = findViewById(R.id.bottomNavigationView);
			bottomNavigation.setOnNavigationItemSelectedListener(this);

			bottomNavigationShadow = findViewById(R.id.bottomNavigationShadow);

			// The static dates are null only in a new process. The saved dates and period code are
			// restored, and the highlight moves from the default option to the saved one. For
			// example, saved code 3 gives radioLastThreeMonths. The saved dates are used as stored
			// and are not recomputed from the code.
			if (startDate == null || endDate == null)
			{
				startDate = TimePeriodPrefs.getStartDate(this);
				endDate = TimePeriodPrefs.getEndDate(this);
				int period = TimePeriodPrefs.getTimePeriodCode(this);
				int radioId = getRadioIdForPeriod(period);
				deselectDateOption(selectedPeriodId);
				selectDateOption(radioId);
				selectedPeriodId = radioId;
			}

			// Set only after the dates are known, because getPeriodLabel formats startDate and
			// endDate.
			toolbarTitle.setText(getPeriodLabel(selectedPeriodId));

			// Selecting the start tab fires onNavigationItemSelected, and that is what puts the
			// first fragment on screen.
			selectBottomNavItem();

			// Each launch brings the reminder and backup alarms in line with their preferences.
			// The recurring alarm is only started, when at least one recurrence row exists.
			if (NotificationPrefs.isNotify(this))
				AlarmOperator.startReminderAlarm(this);
			else
				AlarmOperator.stopReminderAlarm(this);
			if (database.queryIntegers("select count(recur_id) from recurrence").get(0) > 0)
				AlarmOperator.startRecurringAlarm(this);

			if (AutoDeletePrefs.isAutoDelete(this))
				new TrashCleanupTask(this).execute();

			if (AutoBackupPrefs.isAutoBackup(this))
				AlarmOperator.startBackupDataAlarm(this);
			else
				AlarmOperator.stopBackupDataAlarm(this);

			// Shows a message passed in the launching intent when the extra is present and
			// non-empty.
			String msg = getIntent().getStringExtra("ExtraRestoreSuccessText");
			if (msg != null && !msg.isEmpty())
			{
				Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
			}

			showTutorial(this);

			createNotificationChannels(this);

			// The update check runs as a one-off task with an execution window of 0 to 30 seconds.
			// It is scheduled only when Play services report SUCCESS.
			GcmNetworkManager scheduler = GcmNetworkManager.getInstance(this);
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
			if (resultCode == ConnectionResult.SUCCESS)
			{
				OneoffTask task = new OneoffTask.Builder()
						.setService(UpdateCheckerService.class)
						.setExecutionWindow(0L, 30L)
						.setTag("TagTaskCheckUpdate")
						.setRequiredNetwork(0)
						.setRequiresCharging(false)
						.build();

				scheduler.schedule(task);
			}

			// Both handlers close the drawer first and then open the profile, through the
			// installed app if there is one.
			findViewById(R.id.btnFollowUsInstagram).setOnClickListener(v -> openInstagram(v));
			findViewById(R.id.btnFollowUsFacebook).setOnClickListener(v -> openFacebook(v));
		} catch (Exception e)
		{
			Logger.logException("MainActivity OnCreate", e);
		}
	}

	/**
	 * Chains three single-shot showcase views: the navigation button, the period title and the
	 * floating button. Each one's hide event builds the next. The singleShot ids 1, 2 and 3 make
	 * the library show each step only once, so later launches skip steps already seen.
	 */
	private void showTutorial(Activity context)
	{
		try
		{
			final RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Converts a 12dp margin to pixels. On a screen with density 2.0 this gives 24 px on
			// every edge, with the button placed at the bottom left.
			final int marginFromEdges = Float.valueOf(12 * getResources().getDisplayMetrics().density).intValue();
			lps.setMargins(marginFromEdges, marginFromEdges, marginFromEdges, marginFromEdges);

			com.github.amlcurran.showcaseview.ShowcaseView showcase1 = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(context)
					.withMaterialShowcase()
					.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(findNavigationButton(toolbar)))
					.setStyle(R.style.MainShowcaseTheme1)
					.setContentTitle(getString(R.string.categories_graphs_settings))
					.setContentText(getString(R.string.tutorial1))
					.singleShot(1L)
					.build();
			showcase1.setButtonPosition(lps);
			showcase1.setOnShowcaseEventListener(new com.github.amlcurran.showcaseview.SimpleShowcaseEventListener()
			{
				@Override
				public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
				{
					final com.github.amlcurran.showcaseview.ShowcaseView showcase2 = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(context)
							.withMaterialShowcase()
							.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(toolbarTitle))
							.setStyle(R.style.MainShowcaseTheme1)
							.setContentTitle(getString(R.string.change_time_period))
							.setContentText(getString(R.string.tutorial2))
							.singleShot(2L)
							.build();
					showcase2.setButtonPosition(lps);
					showcase2.setOnShowcaseEventListener(new com.github.amlcurran.showcaseview.SimpleShowcaseEventListener()
					{
						@Override
						public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
						{
							new com.github.amlcurran.showcaseview.ShowcaseView.Builder(context)
									.withMaterialShowcase()
									.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(fabAddRecord))
									.setStyle(R.style.MainShowcaseTheme2)
									.setContentTitle(getString(R.string.start_from_here))
									.setContentText(getString(R.string.tutorial3))
									.singleShot(3L)
									.build()
									.setButtonPosition(lps);
						}

						@Override
						public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
						{

						}

						@Override
						public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
						{

						}
					});
				}

				@Override
				public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
				{

				}

				@Override
				public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView)
				{

				}
			});
		} catch (Exception e)
		{
			Logger.logException("MainActivity fnShowTutorial:", e);
		}
	}

	/**
	 * Toolbar has no getter for its navigation button view, so this finds it by content
	 * description. If the description is empty, "navigationIcon" is set temporarily, the toolbar
	 * is searched and the description is cleared again. Returns the first match, or null when
	 * nothing matches.
	 */
	private View findNavigationButton(Toolbar toolbar)
	{
		// temporarily set content description to used for searching
		final boolean isContentDescriptionEmpty = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
		final String cdNotEmpty = isContentDescriptionEmpty ? "navigationIcon" : toolbar.getNavigationContentDescription().toString();

		toolbar.setNavigationContentDescription(cdNotEmpty);

		final ArrayList viewList = new ArrayList<View>();
		toolbar.findViewsWithText(viewList, cdNotEmpty, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

		if (isContentDescriptionEmpty)
			toolbar.setNavigationContentDescription(null);

		if (viewList.size() > 0)
		{
			// assume first result is ok
			return (View) viewList.get(0);
		}
		return null;
	}

	/**
	 * Runs only on API 26 and above, where channels exist. The ids are the keys that notifications
	 * must name. Reminders get high importance with white light and vibration. Sync messages get
	 * minimum importance, and the remaining channel gets default importance with light.
	 */
	private void createNotificationChannels(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			String channelName, channelDesc;

			channelName = context.getString(R.string.daily_reminder);
			channelDesc = context.getString(R.string.daily_reminder_notif_channel_description);
			NotificationChannel reminderChannel = new NotificationChannel("ReminderNotifChannelId", channelName, NotificationManager.IMPORTANCE_HIGH);
			reminderChannel.setDescription(channelDesc);
			// Configure the reminder channel.
			reminderChannel.enableLights(true);
			reminderChannel.setLightColor(Color.WHITE);
			reminderChannel.enableVibration(true);
			// In this pattern the first value is the delay and the rest alternate on and off in
			// ms: start at once, vibrate 100, pause 100, vibrate 100.
			reminderChannel.setVibrationPattern(new long[]{0, 100, 100, 100});
			notificationManager.createNotificationChannel(reminderChannel);

			channelName = context.getString(R.string.sync_notifications);
			channelDesc = context.getString(R.string.these_settings_will_apply_to_all_google_drive_sync_related_notifications);
			NotificationChannel syncChannel = new NotificationChannel("GDriveUploadNotifChannelId", channelName, NotificationManager.IMPORTANCE_MIN);
			syncChannel.setDescription(channelDesc);
			notificationManager.createNotificationChannel(syncChannel);

			channelName = context.getString(R.string.other);
			NotificationChannel otherChannel = new NotificationChannel("OtherNotifChannelId", channelName, NotificationManager.IMPORTANCE_DEFAULT);
			otherChannel.enableLights(true);
			otherChannel.setLightColor(Color.WHITE);
			notificationManager.createNotificationChannel(otherChannel);
		}
	}

	/**
	 * Order of handling: an open drawer closes first, then an open date panel folds, then the tab
	 * rules apply. On the saved start tab Back leaves the app; on any other screen it switches to
	 * the start tab. When the start screen preference is neither 1 nor 2, only the floating button
	 * is reset.
	 */
	@Override
	public void onBackPressed()
	{
		try
		{
			if (drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT))
				drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
			else if (dateSelectorLayout.getVisibility() == View.VISIBLE)
				toolbarTitleLayout.performClick();
			else
			{
				int startupTab = StartupPrefs.getFirstScreen(this);
				switch (startupTab)
				{
					case 1: // transactions tab
						if (currentFragment instanceof TransactionsFragment)
						{
							super.onBackPressed();
							finish();
						} else
						{
							bottomNavigation.setSelectedItemId(R.id.bottom_action_transactions);
						}
						break;
					case 2: // graphs tab
						if (currentFragment instanceof GraphFragment || currentFragment instanceof GraphContainerFragment)
						{
							super.onBackPressed();
							finish();
						} else
						{
							bottomNavigation.setSelectedItemId(R.id.bottom_action_graphs);
						}
						break;
				}
				// Reset to the transaction label because every branch above either leaves or
				// returns to a transactions or graphs screen.
				fabAddRecord.setTitle(getString(R.string.add_transaction));
				fabAddRecord.showAndRelayout();
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity onBackPressed", e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Categories and recurrences have no search or export, so both items are hidden there.
		// invalidateOptionsMenu after each fragment swap makes this run again.
		if (currentFragment instanceof CategoriesFragment || currentFragment instanceof RecurrenceFragment)
		{
			menu.findItem(R.id.searchMenuItem).setVisible(false);
			menu.findItem(R.id.exportExcelMenuItem).setVisible(false);
		}

		// Export uses ACTION_CREATE_DOCUMENT, which needs API 19, so the item is hidden below
		// KitKat.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			menu.findItem(R.id.exportExcelMenuItem).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		try
		{
			int id = item.getItemId();
			// The home button here is the drawer icon, which already has its own navigation click
			// listener.
			if (id == android.R.id.home)
			{
				finish();
				return true;
			}
			else if (id == R.id.exportExcelMenuItem)
			{
				// Export needs storage access. Without it the user is only told to grant it, and
				// no request is made here.
				if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				{
					final Dialog dialog = new Dialog(this);
					AppHelpers.setDialogAttributes(dialog);
					dialog.setContentView(R.layout.layout_export_to_excel);

					String startDateLabel = AppHelpers.formatDate(this, startDate, true, true, true);
					String endDateLabel = AppHelpers.formatDate(this, endDate, true, true, true);
					String dateRangeLabel = startDateLabel + " - " + endDateLabel;
					((TextView) dialog.findViewById(R.id.textViewSelectedTimePeriod)).setText(dateRangeLabel);

					TextView cancel = dialog.findViewById(R.id.btnCancel);
					TextView submit = dialog.findViewById(R.id.btnSubmitExportExcel);
					TextView changeTimePeriod = dialog.findViewById(R.id.btnChangeTimePeriod);

					// The localization checkbox section is shown only when the saved language is
					// not "en".
					String currentLanguage = LanguageManager.getSavedLanguage(this);
					if(!currentLanguage.equals("en"))
						dialog.findViewById(R.id.layoutAdvancedOptions).setVisibility(View.VISIBLE);

					changeTimePeriod.setOnClickListener(view -> onChangeTimePeriodClick(dialog, view));
					submit.setOnClickListener(view -> exportToExcel(dialog, view));
					cancel.setOnClickListener(view -> dismissDialog(dialog, view));
				} else
				{
					Snackbar.make(coordinatorLayout, getString(R.string.please_allow_access_to_external_storage), Snackbar.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.searchMenuItem)
			{
				startActivity(new Intent(this, SearchActivity.class));
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity onOptionsItemSelected: ", e);
		}

		// Reached for every item, including after export and search are handled, so the superclass
		// also sees the selection.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Carries the checkbox state from exportToExcel to the picker result with request code 101. It
	 * is reset to null after an export.
	 */
	private Boolean useLocalizationForExport = null;

	/**
	 * Dismisses the dialog, then opens the system create-document picker with a timestamped title.
	 * The file itself is written in onActivityResult once the user picks a location. Only the
	 * KitKat branch returns early; the other branches end in a snackbar.
	 */
	private void exportToExcel(Dialog dialog, View view)
	{
		dialog.dismiss();

		try
		{
			Snackbar snack;
			if (Environment.getExternalStorageDirectory().canWrite())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					Intent pickerIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
					pickerIntent.setType("application/vnd.ms-excel");
					String name = AppHelpers.appendTimestamp("Export");
					pickerIntent.putExtra(Intent.EXTRA_TITLE, name);

					useLocalizationForExport = ((CheckBox) dialog.findViewById(R.id.checkBoxUseLocalization)).isChecked();
					startActivityForResult(pickerIntent, 101);
					return;
				} else
				{
					snack = Snackbar.make(coordinatorLayout, R.string.this_feature_is_not_supported, Snackbar.LENGTH_LONG);
				}
			}
			else
			{
				snack = Snackbar.make(coordinatorLayout, R.string.please_allow_access_to_external_storage, Snackbar.LENGTH_LONG);
			}
			snack.show();
		} catch (Exception e)
		{
			Logger.logException("MainActivity btnSubmitExportExcel.setOnClickListener:", e);
		}
	}

	/**
	 * Asks another app to view the exported file with read access granted to that uri. If no app
	 * handles the type, a snackbar says so instead of crashing.
	 */
	private void openExportedFile(Uri uri, View view)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setDataAndType(uri, "application/vnd.ms-excel");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} catch (ActivityNotFoundException e)
		{
			Snackbar.make(coordinatorLayout, R.string.no_app_found_to_open_excel_files, Snackbar.LENGTH_LONG).show();
			Logger.logException("MainActivity Open excel action click:", e);
		}
	}

	private static void dismissDialog(Dialog dialog, View v)
	{
		dialog.dismiss();
	}

	/**
	 * performClick toggles the panel, so it is clicked only when the panel is hidden. Otherwise
	 * the click would fold it away.
	 */
	private void onChangeTimePeriodClick(Dialog dialog, View view)
	{
		dialog.dismiss();
		if (dateSelectorLayout.getVisibility() != View.VISIBLE)
			toolbarTitleLayout.performClick();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			// Re-checks the bottom item that matches the shown fragment when the activity comes
			// back to the front.
			if (currentFragment instanceof TransactionsFragment)
			{
				bottomNavigation.getMenu().findItem(R.id.bottom_action_transactions).setChecked(true);
			} else if (currentFragment instanceof GraphContainerFragment)
			{
				bottomNavigation.getMenu().findItem(R.id.bottom_action_graphs).setChecked(true);
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity onResume", e);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saved on every pause so that a new process can restore the period in onCreate.
		TimePeriodPrefs.setStartDate(this, startDate);
		TimePeriodPrefs.setEndDate(this, endDate);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A local lookup that shadows the field of the same name. It points at the same layout.
		CoordinatorLayout coordinatorLayout = findViewById(R.id.mainCoordiLayout);
		int snackbarTextId;

		// Request codes come from three places: 59 from onCreate for folders, 69 from the drawer's
		// feedback item and 79 from the about logo long press. Denial of 59 or 79 ends in the
		// snackbar below. Denial of 69 still sends feedback, only without the log. Unknown codes
		// go to the superclass.
		switch (requestCode)
		{
			case 59: // create folders
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					createFolders();
					return;
				} else
				{
					snackbarTextId = R.string.error_permission_required_to_create_folders;
				}
				break;
			case 69: // send feedback
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					sendFeedbackEmail(true);
					return;
				} else
				{
					sendFeedbackEmail(false);
					return;
				}
			case 79: // view log file
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					showLogsInEditor();
					return;
				} else
				{
					snackbarTextId = R.string.error_permission_required_to_get_log_for_view;
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
		Snackbar.make(coordinatorLayout, snackbarTextId, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * Makes the root folder, then backups, then moves the old images folder to its new name, then
	 * makes sure the new images folder exists. Each failed step throws, so the steps after it are
	 * skipped and the failure is only logged.
	 */
	private void createFolders()
	{
		try
		{
			File root = new File(AppStorage.getRootPath());
			if (!root.exists())
			{
				if (!root.mkdirs()) throw new Exception("failed to create folder 'Monito'");
			}

			File backups = new File(root + "/backups/");
			if (!backups.exists())
			{
				if (!backups.mkdir()) throw new Exception("failed to create folder 'backups'");
			}

			// Migration: the old folder name with a space is renamed once to monito_images. After
			// that it no longer exists and this branch is skipped.
			File imagesOld = new File(root + "/Monito Images/");
			if(imagesOld.exists())
			{
				String newPath = imagesOld.getParentFile().getAbsolutePath()+"/monito_images/";
				File imagesNew = new File(newPath);
				if(!imagesOld.renameTo(imagesNew))
				{
					throw new Exception("failed to rename folder 'Monito Images'");
				}
			}

			File imagesNew = new File(root + "/monito_images/");
			if (!imagesNew.exists())
			{
				if (!imagesNew.mkdir())
				{
					throw new Exception("failed to create folder 'monito_images'");
				}
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity fnCreateFolders: ", e);
		}
	}

	/**
	 * Serves both the bottom bar and the drawer, and closes the drawer first for every item.
	 * Returning true lets the item show as selected. Items that only open a dialog or another
	 * activity return false, so the highlight stays on the current screen.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		try
		{
			drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
			switch (item.getItemId())
			{
				// Both tabs show the period label and keep the title clickable for the date panel.
				// The drawer's combined item is checked for either tab.
				case R.id.bottom_action_transactions:
					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					toolbarExpandIcon.setVisibility(View.VISIBLE);
					toolbarTitleLayout.setClickable(true);
					TransactionsFragment fragment = new TransactionsFragment();
					android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.linearLayoutMain, fragment);
					transaction.commit();
					currentFragment = fragment;
					invalidateOptionsMenu();
					setBottomNavVisible(true);
					navigationView.setCheckedItem(R.id.navMenuItemTransAndGraph);
					break;
				case R.id.bottom_action_graphs:
					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					toolbarExpandIcon.setVisibility(View.VISIBLE);
					toolbarTitleLayout.setClickable(true);
					GraphContainerFragment graphFrag = new GraphContainerFragment();
					android.support.v4.app.FragmentTransaction graphTrans = getSupportFragmentManager().beginTransaction();
					graphTrans.replace(R.id.linearLayoutMain, graphFrag);
					graphTrans.commit();
					currentFragment = graphFrag;
					invalidateOptionsMenu();
					setBottomNavVisible(true);
					navigationView.setCheckedItem(R.id.navMenuItemTransAndGraph);
					break;
				case R.id.navMenuItemAbout:
					final Dialog dialog = new Dialog(this);
					AppHelpers.setDialogAttributes(dialog);
					dialog.setContentView(R.layout.dialog_about);

					// A long press on the logo is the way into the log viewer, through
					// onAboutLogoLongClick.
					dialog.findViewById(R.id.imageViewAboutLogo).setOnLongClickListener((v) -> onAboutLogoLongClick(dialog, v));

					dialog.findViewById(R.id.btnRateMonito).setOnClickListener(v -> rateMonito(dialog, v));
					dialog.findViewById(R.id.btnShareMonito).setOnClickListener(v -> shareApp(dialog, v));

					// The about text is filled with the installed version name read from the
					// package manager.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
					((TextView) dialog.findViewById(R.id.textAboutDesc))
							.setText(getString(R.string.about_dialog_text, pInfo.versionName));
					return false;
				case R.id.navMenuItemAlerts:
					try
					{
						alertsDialog = new Dialog(this);
						AppHelpers.setDialogAttributes(alertsDialog);
						alertsDialog.setContentView(R.layout.layout_listview);

						alertsDialog.setOnDismissListener(dismissedDialog -> clearAlertsDialog(dismissedDialog));

						ListView listView = alertsDialog.findViewById(R.id.listView);
						((TextView) alertsDialog.findViewById(R.id.textListViewTitle)).setText(R.string.alerts);

						ArrayList<Account> alerts = new ArrayList<>();
						ArrayList<Account> readAlerts = new ArrayList<>();
						// Title and description columns hold string resource names, resolved at
						// run time through getIdentifier. Rows come newest first.
						String sql = "select alert_id, alert_title_id, alert_desc_id, alert_is_new from alert order by alert_id desc";
						Cursor cursor = database.executeQuery(sql);
						while (cursor.moveToNext())
						{
							// Account is reused as a holder: name is the alert title, number is
							// its description and version is the unread flag.
							Account alert = new Account();
							alert.setId(cursor.getInt(0));
							alert.setName(getResources().getString(getResources().getIdentifier(cursor.getString(1), "string", getPackageName())));
							alert.setNumber(getResources().getString(getResources().getIdentifier(cursor.getString(2), "string", getPackageName())));
							alert.setVersion(cursor.getInt(3));

							// Unread alerts (flag 1) go into the first list and read ones are
							// appended after it, so the unread ones lead. Each group keeps the
							// descending id order.
							if (alert.getVersion() == 1)
							{
								alerts.add(alert);
							} else
							{
								readAlerts.add(alert);
							}
						}
						cursor.close();
						alerts.addAll(readAlerts);

						AlertAdapter adapter = new AlertAdapter(this, alerts);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(this);
					} catch (Exception e)
					{
						Logger.logException("MainActivity selected R.id.navMenuItemAlerts", e);
					}
					return false;
				case R.id.navMenuItemCategories:
					toolbarTitle.setText(getResources().getString(R.string.categories));
					// These screens do not use the time period, so an open date panel is folded.
					// The title stops acting as a toggle and the bottom bar is hidden.
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
						toolbarTitleLayout.performClick();
					toolbarExpandIcon.setVisibility(View.GONE);
					toolbarTitleLayout.setClickable(false);
					CategoriesFragment catFragment = new CategoriesFragment();
					android.support.v4.app.FragmentTransaction catTransaction = getSupportFragmentManager().beginTransaction();
					catTransaction.replace(R.id.linearLayoutMain, catFragment);
					catTransaction.commit();
					currentFragment = catFragment;
					setBottomNavVisible(false);
					invalidateOptionsMenu();
					fabAddRecord.setTitle(getString(R.string.add_category));
					fabAddRecord.showAndRelayout();
					return true;
				case R.id.navMenuItemSendFeedback:
					if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						sendFeedbackEmail(true);
					else
						ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 69);
					return false;
				case R.id.navMenuItemDonate:
					startActivity(new Intent(this, DonateActivity.class));
					return false;
				case R.id.navMenuItemRecurrings:
					toolbarTitle.setText(getResources().getString(R.string.recurrings));
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
						toolbarTitleLayout.performClick();
					toolbarExpandIcon.setVisibility(View.GONE);
					toolbarTitleLayout.setClickable(false);
					RecurrenceFragment recurFragment = new RecurrenceFragment();
					android.support.v4.app.FragmentTransaction recurTransaction = getSupportFragmentManager().beginTransaction();
					recurTransaction.replace(R.id.linearLayoutMain, recurFragment);
					recurTransaction.commit();
					currentFragment = recurFragment;
					setBottomNavVisible(false);
					invalidateOptionsMenu();
					fabAddRecord.setTitle(getString(R.string.add_recurring));
					fabAddRecord.showAndRelayout();
					return true;
				// Reopens the saved start tab. The bottom bar's own listener then swaps the
				// fragment back.
				case R.id.navMenuItemTransAndGraph:
					selectBottomNavItem();
					fabAddRecord.setTitle(getString(R.string.add_transaction));
					fabAddRecord.showAndRelayout();
					return true;
				// The activity finishes after starting the trash or settings screen, so coming
				// back needs a fresh MainActivity.
				case R.id.navMenuItemTrash:
					startActivity(new Intent(this, TrashActivity.class));
					finish();
					return false;
				case R.id.navMenuItemSettings:
					startActivity(new Intent(this, SettingsActivity.class));
					finish();
					return false;
				default:
					return false;
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity onNavigationItemSelected", e);
			return false;
		}
		// Reached only by the two bottom tabs, which leave the switch with break.
		return true;
	}

	/**
	 * Editor activities report what changed through their result code, not through the request
	 * code. Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so neither matches cases 1 to 9.
	 * Only the export path checks requestCode, and only for 101.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			if (data != null)
			{
				// A result may carry a string resource id to announce. The value 0 means there is
				// nothing to show.
				int textResourceId = data.getIntExtra("ExtraOperationSuccessText", 0);
				if (textResourceId != 0)
					Snackbar.make(coordinatorLayout, getString(textResourceId), Snackbar.LENGTH_LONG).show();
			}
			android.support.v4.app.FragmentTransaction transaction;
			switch (resultCode)
			{
				case 1: // reload the edited recurrence
					recurrenceAdapter.updateAt(recurrenceItemPosition);
					break;

				case 2: // remove the deleted recurrence
					// When the last recurrence is removed, the fragment is rebuilt instead of
					// leaving the adapter with no rows.
					recurrenceAdapter.removeAt(recurrenceItemPosition);
					// Recreate the tab once no recurrence is left
					if (recurrenceAdapter.getItemCount() == 0)
					{
						RecurrenceFragment recurrenceFragment = new RecurrenceFragment();
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.linearLayoutMain, recurrenceFragment);
						transaction.commit();
						currentFragment = recurrenceFragment;
					}
					break;

				case 3: // reload all recurrences
					if (recurrenceAdapter.getItemCount() > 0)
					{
						recurrenceAdapter.reloadAll();
					} else
					{
						RecurrenceFragment recurrenceFragment = new RecurrenceFragment();
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.linearLayoutMain, recurrenceFragment);
						transaction.commit();
						currentFragment = recurrenceFragment;
					}
					break;

				case 4: // reload transactions
					// The date bounds are refreshed because an edited transaction may now be the
					// earliest or latest one.
					loadMinMaxDates();
					if (currentFragment instanceof TransactionsFragment)
						((TransactionsFragment) currentFragment).updateTotalLabels(this);
					// A missing extra counts as a date change. A date change reloads the whole
					// period from startDate to endDate, since the row may have moved or left the
					// period. Other edits refresh only the saved row.
					boolean isDateChanged = data.getBooleanExtra("IsDateChanged", true);
					if (isDateChanged)
					{
						transactionAdapter.reloadAll(startDate, endDate);
					} else
					{
						transactionAdapter.updateAt(transactionItemPosition);
					}
					break;

				case 5: // remove the deleted transaction
					loadMinMaxDates();
					transactionAdapter.removeAt(transactionItemPosition);
					if (currentFragment instanceof TransactionsFragment)
						((TransactionsFragment) currentFragment).updateTotalLabels(this);
					// Recreate the tab once no transaction is left
					if (transactionAdapter.getItemCount() == 0)
					{
						transaction = getSupportFragmentManager().beginTransaction();
						if (currentFragment instanceof TransactionsFragment)
						{
							TransactionsFragment transFrag = new TransactionsFragment();
							transaction.replace(R.id.linearLayoutMain, transFrag);
							transaction.commit();
							currentFragment = transFrag;
						}
						if (currentFragment instanceof GraphFragment || currentFragment instanceof GraphContainerFragment)
						{
							GraphContainerFragment graphFrag = new GraphContainerFragment();
							transaction.replace(R.id.linearLayoutMain, graphFrag);
							transaction.commit();
							currentFragment = graphFrag;
						}
					}
					break;

				// On a graph screen the container is rebuilt. On the transactions tab the totals
				// are redrawn and the list is either reloaded or, when it was empty, the fragment
				// is rebuilt.
				case 6: // reload the graph tab
					loadMinMaxDates();
					transaction = getSupportFragmentManager().beginTransaction();

					if (currentFragment instanceof GraphFragment || currentFragment instanceof GraphContainerFragment)
					{
						GraphContainerFragment graphFrag = new GraphContainerFragment();
						transaction.replace(R.id.linearLayoutMain, graphFrag);
						transaction.commit();
						currentFragment = graphFrag;
					}

					if (currentFragment instanceof TransactionsFragment)
					{
						((TransactionsFragment) currentFragment).updateTotalLabels(this);
						// Recreate the tab once no transaction is left
						if (transactionAdapter.getItemCount() > 0)
							transactionAdapter.reloadAll(startDate, endDate);
						else
						{
							TransactionsFragment transFrag = new TransactionsFragment();
							transaction.replace(R.id.linearLayoutMain, transFrag);
							transaction.commit();
							currentFragment = transFrag;
						}
					}
					break;

				case 7: // reload the edited category
					// A missing extra counts as changed. A change of favorite status reloads every
					// category, while other edits refresh only the saved row.
					boolean isFavoriteChanged = data.getBooleanExtra("IsFavoriteChanged", true);

					if (isFavoriteChanged)
						categoryAdapter.reloadAll();
					else
						categoryAdapter.updateAt(categoryItemPosition);
					break;

				case 8: // remove the deleted category
					categoryAdapter.removeAt(categoryItemPosition);
					// Recreate the tab once no category is left
					if (categoryAdapter.getItemCount() == 0)
					{
						CategoriesFragment catFrag = new CategoriesFragment();
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.linearLayoutMain, catFrag);
						transaction.commit();
						currentFragment = catFrag;
					}
					break;

				case 9: // reload all categories
					if (categoryAdapter.getItemCount() > 0)
					{
						categoryAdapter.reloadAll();
					} else
					{
						CategoriesFragment catFrag = new CategoriesFragment();
						transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.linearLayoutMain, catFrag);
						transaction.commit();
						currentFragment = catFrag;
					}
					break;
			}

			// The create-document picker result. The exporter writes the selected period to the
			// chosen uri, and on success the snackbar offers an Open action for that same uri.
			if (requestCode == 101)
			{
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					Uri uri = data.getData();
					int messageId = 0;
					if(new ExcelExporter(this).exportToExcel(startDate, endDate, useLocalizationForExport, uri))
						messageId = R.string.export_successful;
					else
						messageId = R.string.export_failed;

					Snackbar snack;
					snack = Snackbar.make(coordinatorLayout, messageId, Snackbar.LENGTH_LONG);
					if (messageId == R.string.export_successful)
					{
						snack.setAction(R.string.open, v -> openExportedFile(uri, v));
						snack.setActionTextColor(ContextCompat.getColor(this, R.color.yellow_A200));
					}
					snack.show();
					useLocalizationForExport = null;
					return;
				}
			}

		} catch (Exception e)
		{
			Logger.logException("MainActivity onActivityResult", e);
		}
	}

	/**
	 * Clears the reference when the alerts dialog closes, however it was closed.
	 */
	private void clearAlertsDialog(DialogInterface dialog)
	{
		alertsDialog = null;
	}

	/**
	 * Only the alerts list registers this activity as its item click listener. The row's holder
	 * tag gives the alert id, which is marked read before the icon is recomputed. The alert with
	 * id 1 also opens the store page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		AlertAdapter.AlertViewHolder holder = (AlertAdapter.AlertViewHolder) view.getTag();
		alertsDialog.dismiss();

		database.executeNonQuery("update alert set alert_is_new = 0 where alert_id=" + holder.alertId);
		updateAlertsIcon();

		if (holder.alertId == 1)
		{
			AppHelpers.openPlayStore(this);
		}
	}

	/**
	 * The unread count decides both the toolbar navigation icon, with or without the red dot, and
	 * the icon of the drawer's alerts item. For example, one alert with alert_is_new = 1 gives the
	 * dotted icons.
	 */
	private void updateAlertsIcon()
	{
		if (database.queryIntegers("select count(alert_id) from alert where alert_is_new = 1").get(0) > 0)
		{
			toolbar.setNavigationIcon(R.drawable.ic_menu_black_red_dot_24dp);
			navigationView.getMenu().findItem(R.id.navMenuItemAlerts).setIcon(R.drawable.ic_drawer_alerts_unread_24dp);
		} else
		{
			toolbar.setNavigationIcon(R.drawable.round_menu_black_24);
			navigationView.getMenu().findItem(R.id.navMenuItemAlerts).setIcon(R.drawable.ic_drawer_alerts_24dp);
		}
	}

	private void shareApp(Dialog dialog, View view)
	{
		shareText(R.string.hey_check_out_monito);
		dialog.dismiss();
	}

	private void rateMonito(Dialog dialog, View v)
	{
		dialog.dismiss();
		AppHelpers.openPlayStore(this);
	}

	/**
	 * Sends a feedback email through a chooser. The rfc822 type narrows the choice to email apps.
	 * When sendLog is true, the log is first copied to shared storage and attached through the
	 * FileProvider authority, with read access granted to the receiving app.
	 */
	private void sendFeedbackEmail(boolean sendLog)
	{
		try
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Monito for Android");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");

			if(sendLog)
			{
				File feedbackFile = copyLogFileToSdCard();
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.galmetia.fileprovider", feedbackFile));
				emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			try
			{
				startActivity(Intent.createChooser(emailIntent, "Send email using"));
			} catch (ActivityNotFoundException e)
			{
				Snackbar.make(findViewById(R.id.rootViewSettings), R.string.error_app_to_send_email_not_found, Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity: fnShowEmailAppForFeedback() ", e);
		}
	}

	/**
	 * Sends plain text with ACTION_SEND directly, without a chooser.
	 */
	private void shareText(int textId)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(textId));
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}

	/**
	 * Copies the log to shared storage and opens it as plain text in any viewer, with read access
	 * to the FileProvider uri granted.
	 */
	private void showLogsInEditor()
	{
		try
		{
			File log = copyLogFileToSdCard();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri logUri = FileProvider.getUriForFile(this, "com.galmetia.fileprovider", log);
			intent.setDataAndType(logUri, "text/plain");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			try
			{
				startActivity(intent);
			} catch (ActivityNotFoundException e)
			{
				Snackbar.make(findViewById(R.id.rootViewSettings), R.string.error_no_app_found_to_open_logfile, Snackbar.LENGTH_LONG).show();
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity: fnShowLogsInEditor() ", e);
		}
	}

	/**
	 * Copies the log file from the app's private data folder to the app's root storage folder.
	 * FileOutputStream truncates any earlier copy, so the result always matches the current log.
	 * Returns null if any IOException occurs.
	 */
	private File copyLogFileToSdCard()
	{
		try
		{
			File sourceFile = new File(getApplicationInfo().dataDir + "/MonitoLog.txt");
			File destFile = new File(AppStorage.getRootPath(), "MonitoLog.txt");
			// The folder is missing when storage was refused at start-up and allowed only now.
			destFile.getParentFile().mkdirs();
			if (!destFile.exists())
				destFile.createNewFile();
			try (InputStream in = new FileInputStream(sourceFile);
				 OutputStream out = new FileOutputStream(destFile))
			{
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at end of stream, which ends the loop. Each chunk of up to 1024
				// bytes is written as read.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}

			return destFile;
		} catch (IOException e)
		{
			Logger.logException("MainActivity fnCopyLogFileToSDCard()", e);
		}
		return null;
	}

	/**
	 * The shadow view is hidden and shown together with the bar so that no line is left behind
	 * when the bar is gone.
	 */
	private void setBottomNavVisible(boolean isVisible)
	{
		bottomNavigation.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		bottomNavigationShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private void openInstagram(View v)
	{
		drawerLayout.closeDrawer(Gravity.START);
		AppHelpers.openUrlWithFallback(this, "http://instagram.com/_u/exampleapp", "com.instagram.android","http://instagram.com/_u/exampleapp");
	}

	private void openFacebook(View v)
	{
		drawerLayout.closeDrawer(Gravity.START);
		AppHelpers.openUrlWithFallback(this, "fb://profile/exampleApp", "com.facebook.katana", "https://www.facebook.com/exampleApp");
	}

	/**
	 * Opens the log directly when storage access is granted, otherwise requests it with code 79.
	 * Returning true consumes the long press.
	 */
	private boolean onAboutLogoLongClick(Dialog dialog, View v)
	{
		dialog.dismiss();
		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
			showLogsInEditor();
		else
			ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 79);

		return true;
	}

	/**
	 * setSelectedItemId fires the bottom bar listener, which performs the fragment swap. A
	 * preference value other than 1 or 2 selects nothing.
	 */
	private void selectBottomNavItem()
	{
		int startupTab = StartupPrefs.getFirstScreen(this);
		switch (startupTab)
		{
			case 1: // transactions tab
				bottomNavigation.setSelectedItemId(R.id.bottom_action_transactions);
				break;
			case 2: // graphs tab
				bottomNavigation.setSelectedItemId(R.id.bottom_action_graphs);
				break;
		}
	}

	private void openDrawer(View view)
	{
		drawerLayout.openDrawer(Gravity.START);
	}

	/**
	 * The button's action depends on the shown fragment. Transaction entry needs at least one
	 * category other than the three built-in ones excluded by name, so otherwise the user is
	 * prompted to add a category first. The request codes 1234 and 4321 are not checked on return;
	 * results are told apart by result code.
	 */
	private void onFabClick(View view)
	{
		try
		{
			if (currentFragment instanceof TransactionsFragment || currentFragment instanceof GraphFragment || currentFragment instanceof GraphContainerFragment)
			{
				int categoryCount = database.queryIntegers("select count(cat_id) from category where cat_name!='Opening balance' and cat_name!='Other expenses' and cat_name!='Other incomes'").get(0);
				if (categoryCount != 0)
				{
					startActivityForResult(new Intent(this, AddRecordActivity.class), 1234);
				}
				else
				{
					final ConfirmDialog dialog = new ConfirmDialog(this, true);
					dialog.setTitle(R.string.no_category_exists).setMessage(R.string.please_add_category_before_adding_record).
							setPositiveButtonText(R.string.add_category).setIcon(R.drawable.round_add_white_24_trimmed).
							setNegativeButtonText(R.string.not_now).show();
					dialog.setPositiveClickListener(v -> dismissAndAddCategory(dialog, v));
					dialog.setNegativeClickListener(v -> dismissCategoryPrompt(dialog, v));
				}
			} else if (currentFragment instanceof CategoriesFragment)
			{
				startActivityForResult(new Intent(this, AddCategoryActivity.class), 4321);
			} else if (currentFragment instanceof RecurrenceFragment)
			{
				startActivityForResult(new Intent(this, AddRecurrenceActivity.class), 4321);
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity: in on_MainFABClick", e);
		}
	}

	private static void dismissCategoryPrompt(ConfirmDialog dialog, View v)
	{
		dialog.dismiss();
	}

	private void dismissAndAddCategory(ConfirmDialog dialog, View v)
	{
		dialog.dismiss();
		startActivity(new Intent(this, AddCategoryActivity.class));
	}

	/**
	 * Called with the tapped row's position. The position is stored before the editor opens in
	 * edit mode so that onActivityResult can update or remove the same row.
	 */
	void onCategoryItemClicked(View view, int pos, Category category)
	{
		try
		{
			Intent intent = new Intent(this, AddCategoryActivity.class);
			intent.putExtra("ExtraDataObject", category);
			intent.putExtra("IsEditMode", true);
			categoryItemPosition = pos;
			startActivityForResult(intent, 1234);
		} catch (Exception e)
		{
			Logger.logException("MainActivity onCategoryItemClicked: ", e);
		}
	}

	void onRecurrenceItemClicked(View view, int pos, Transaction transaction)
	{
		try
		{
			Intent intent = new Intent(this, AddRecurrenceActivity.class);
			intent.putExtra("ExtraDataObject", transaction);
			intent.putExtra("IsEditMode", true);
			recurrenceItemPosition = pos;
			startActivityForResult(intent, 1234);
		} catch (Exception e)
		{
			Logger.logException("MainActivity onRecurrenceItemClicked: ", e);
		}
	}

	void onTransactionItemClicked(View view, int pos, Statement statement)
	{
		try
		{
			Intent intent = new Intent(this, AddRecordActivity.class);
			intent.putExtra("ExtraDataObject", statement);
			intent.putExtra("IsEditMode", true);
			transactionItemPosition = pos;
			startActivityForResult(intent, 1234);
		} catch (Exception e)
		{
			Logger.logException("MainActivity onTransactionItemClicked: ", e);
		}
	}

	/**
	 * Opens the transaction editor with the given date prefilled, for adding rather than editing.
	 */
	void addTransactionOnDate(Date date)
	{
		try
		{
			Intent intent = new Intent(this, AddRecordActivity.class);
			intent.putExtra("ExtraDateAddTrans", date);
			startActivityForResult(intent, 4321);
		} catch (Exception e)
		{
			Logger.logException("MainActivity onTransactionItemClicked: ", e);
		}
	}

	/**
	 * Month options show only the start date, formatted with all three flags false. Range options
	 * show "start - end", or one date when both format the same. For example, a custom range of
	 * one day shows a single date. An unknown id returns null. The parameter shadows the field of
	 * the same name.
	 */
	private String getPeriodLabel(int selectedPeriodId)
	{
		switch (selectedPeriodId)
		{
			case R.id.radioAllTime:
			case R.id.radioCustom:
				String startDateStr = AppHelpers.formatDate(this, startDate, true, true, true);
				String endDateStr = AppHelpers.formatDate(this, endDate, true, true, true);

				if(startDateStr.equals(endDateStr))
					return startDateStr;
				else
					return startDateStr.concat(" - ").concat(endDateStr);

			case R.id.radioThisMonth: // same as case R.id.radioLastMonth:
			case R.id.radioLastMonth:
				return AppHelpers.formatDate(this, startDate, false, false, false);

			case R.id.radioLastThreeMonths: // same as case R.id.radioLastSixMonths:
			case R.id.radioLastSixMonths:
				startDateStr = AppHelpers.formatDate(this, startDate, true, true, true);
				endDateStr = AppHelpers.formatDate(this, endDate, true, true, true);

				if(startDateStr.equals(endDateStr))
					return startDateStr;
				else
					return startDateStr.concat(" - ").concat(endDateStr);
		}
		return null;
	}

	@Override
	public void onClick(View view)
	{
		try
		{
			switch (view.getId())
			{
				// Toggles the date panel and turns the expand arrow to 180 degrees when opening
				// and back to 0 when closing.
				case R.id.linearLayoutToolbarTitle:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						ViewAnimations.hide(dateSelectorLayout);
						toolbarExpandIcon.animate().rotation(0).start();
					} else
					{
						ViewAnimations.show(dateSelectorLayout);
						toolbarExpandIcon.animate().rotation(180).start();
					}
					break;
				// Each period option folds the panel, moves the highlight, computes the dates,
				// retitles, rebuilds the fragment and saves its code, 1 to 6, matching
				// getRadioIdForPeriod.
				case R.id.radioThisMonth:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioThisMonth;
					selectDateOption(R.id.radioThisMonth);

					// Today's time of day is kept. On 15 Mar the start becomes 1 Mar. Adding a
					// month gives 1 Apr, and going back a day gives 31 Mar as the end.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					startDate = calendar.getTime();
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					endDate = calendar.getTime();

					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					reloadFragment();
					TimePeriodPrefs.setTimePeriodCode(this, 1);
					break;
				case R.id.radioLastMonth:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioLastMonth;
					selectDateOption(R.id.radioLastMonth);

					// On 15 Mar the day is set to 1 Mar and the month moved back to 1 Feb for the
					// start. Forward a month and back a day gives the last day of February as the
					// end.
					calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.add(Calendar.MONTH, -1);
					startDate = calendar.getTime();
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					endDate = calendar.getTime();

					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					reloadFragment();
					TimePeriodPrefs.setTimePeriodCode(this, 2);
					break;
				case R.id.radioLastThreeMonths:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioLastThreeMonths;
					selectDateOption(R.id.radioLastThreeMonths);

					// The end is now and the start is three calendar months earlier. Calendar
					// clamps the day, so 31 May gives 28 Feb, or 29 Feb in a leap year.
					calendar = Calendar.getInstance();
					endDate = calendar.getTime();
					calendar.add(Calendar.MONTH, -3);
					startDate = calendar.getTime();

					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					reloadFragment();
					TimePeriodPrefs.setTimePeriodCode(this, 3);
					break;
				case R.id.radioLastSixMonths:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioLastSixMonths;
					selectDateOption(R.id.radioLastSixMonths);

					calendar = Calendar.getInstance();
					endDate = calendar.getTime();
					calendar.add(Calendar.MONTH, -6);
					startDate = calendar.getTime();

					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					reloadFragment();
					TimePeriodPrefs.setTimePeriodCode(this, 4);
					break;
				case R.id.radioAllTime:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioAllTime;
					selectDateOption(R.id.radioAllTime);

					// Copies the bounds from the last loadMinMaxDates, which is today when there
					// are no transactions.
					startDate = minDate;
					endDate = maxDate;

					toolbarTitle.setText(getPeriodLabel(selectedPeriodId));
					reloadFragment();
					TimePeriodPrefs.setTimePeriodCode(this, 5);
					break;
				case R.id.radioCustom:
					if (dateSelectorLayout.getVisibility() == View.VISIBLE)
					{
						toolbarTitleLayout.performClick();
					}
					// Only builds the custom range dialog and keeps its fields. The highlight,
					// dates and saved code change only when OK is pressed.
					dateDialog = new Dialog(this);
					AppHelpers.setDialogAttributes(dateDialog);
					dateDialog.setContentView(R.layout.layout_select_custom_date);

					startDateEdit = dateDialog.findViewById(R.id.editTextStartDate);
					endDateEdit = dateDialog.findViewById(R.id.editTextEndDate);
					break;
				case R.id.editTextStartDate:
				case R.id.editTextEndDate:
					DatePickerFragment datePicker = new DatePickerFragment();
					Bundle bundle = new Bundle();
					// The picker opens at the field's current text and reports back through
					// onDateSet, tagged with this field's id. The start picker is capped by the
					// end date and the end picker bounded by the start date, so the range cannot
					// be inverted.
					bundle.putString("DefaultDateForPicker", "" + ((TextView) view).getText());
					bundle.putInt("SenderIdDateForPicker", view.getId());

					if (view.getId() == R.id.editTextStartDate)
					{
						String dateStr = endDateEdit.getText().toString();
						if (!dateStr.isEmpty())
						{
							Date maxDate = AppHelpers.parseActualDate(this, dateStr);
							bundle.putLong("MaxDateForPicker", maxDate.getTime());
						}
					} else
					{
						String dateStr = startDateEdit.getText().toString();
						if (!dateStr.isEmpty())
						{
							Date minDate = AppHelpers.parseActualDate(this, dateStr);
							bundle.putLong("MinDateForPicker", minDate.getTime());
						}
					}

					datePicker.setArguments(bundle);
					datePicker.setDateSetListener(this);
					datePicker.show(getFragmentManager(), null);
					break;
				case R.id.btnDateOk:
					String startDateStr = startDateEdit.getText().toString();
					String endDateStr = endDateEdit.getText().toString();

					// Both dates are required. An empty field shows a toast and leaves the dialog
					// open.
					if (startDateStr.isEmpty())
					{
						Toast.makeText(this, R.string.select_start_date, Toast.LENGTH_SHORT).show();
						return;
					}
					if (endDateStr.isEmpty())
					{
						Toast.makeText(this, R.string.select_end_date, Toast.LENGTH_SHORT).show();
						return;
					}

					startDate = AppHelpers.parseActualDate(this, startDateStr);
					endDate = AppHelpers.parseActualDate(this, endDateStr);

					toolbarTitle.setText(getPeriodLabel(R.id.radioCustom));

					deselectDateOption(selectedPeriodId);
					selectedPeriodId = R.id.radioCustom;
					selectDateOption(R.id.radioCustom);

					reloadFragment();
					dateDialog.dismiss();

					TimePeriodPrefs.setTimePeriodCode(this, 6);
					break;
				case R.id.btnDateCancel:
					dateDialog.dismiss();
					break;
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity onClick: ", e);
		}
	}

	/**
	 * Replaces a transactions or graph screen with a new instance so that it is built from the new
	 * static dates. On categories or recurrences nothing happens, since they do not depend on the
	 * period.
	 */
	private void reloadFragment()
	{
		try
		{
			android.support.v4.app.FragmentTransaction transaction;
			android.support.v4.app.Fragment fragment;
			if (currentFragment instanceof TransactionsFragment)
			{
				fragment = new TransactionsFragment();
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.linearLayoutMain, fragment);
				transaction.commit();
				currentFragment = fragment;
			} else if (currentFragment instanceof GraphFragment || currentFragment instanceof GraphContainerFragment)
			{
				fragment = new GraphContainerFragment();
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.linearLayoutMain, fragment);
				transaction.commit();
				currentFragment = fragment;
			}
		} catch (Exception e)
		{
			Logger.logException("MainActivity fnReloadFragmentAfterDateChange: ", e);
		}
	}

	/**
	 * Restores an option's dark text and the theme's default selectable background.
	 */
	private void deselectDateOption(int radioId)
	{
		TextView optionView = dateSelectorLayout.findViewById(radioId);
		optionView.setTextColor(ContextCompat.getColor(this, R.color.primary_text_dark));
		TypedValue outValue = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		optionView.setBackgroundResource(outValue.resourceId);
	}

	private void selectDateOption(int radioId)
	{
		TextView optionView = dateSelectorLayout.findViewById(radioId);
		optionView.setTextColor(ContextCompat.getColor(this, R.color.primary_text_light));
		optionView.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_rect_bg_red));
	}

	// Maps a stored time period code to its selector view id
	private int getRadioIdForPeriod(int period)
	{
		switch (period)
		{
			case 1:
				return R.id.radioThisMonth;
			case 2:
				return R.id.radioLastMonth;
			case 3:
				return R.id.radioLastThreeMonths;
			case 4:
				return R.id.radioLastSixMonths;
			case 5:
				return R.id.radioAllTime;
			case 6:
				return R.id.radioCustom;
			// An unknown code, for example 0, falls back to This month.
			default:
				return R.id.radioThisMonth;
		}
	}

	/**
	 * MIN and MAX are taken from the date column as text. The yyyy-MM-dd form sorts in date order,
	 * and the English locale keeps parsing independent of device language. On an empty table the
	 * result is null, and today is used for that bound.
	 */
	private void loadMinMaxDates()
	{
		try
		{
			List<String> list = database.queryStrings("SELECT MIN(date) as mindate FROM main");
			if (list.get(0) != null)
				minDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(list.get(0));
			else
				minDate = Calendar.getInstance().getTime();

			list = database.queryStrings("SELECT MAX(date) as maxdate FROM main");
			if (list.get(0) != null)
				maxDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(list.get(0));
			else
				maxDate = Calendar.getInstance().getTime();
		} catch (Exception e)
		{
			Logger.logException("MainActivityIn fnSetMinMaxDates", e);
		}
	}

	/**
	 * A null date clears the field. Otherwise the date is formatted from its year, zero-based
	 * month and day. senderId is the field id passed in the picker's bundle, so the text goes back
	 * to the field that opened the picker.
	 */
	@Override
	public void onDateSet(Date date, int senderId)
	{
		String dateStr;
		if (date != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			dateStr = AppHelpers.getLogicalDate(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		} else
		{
			dateStr = "";
		}

		switch (senderId)
		{
			case R.id.editTextStartDate:
				startDateEdit.setText(dateStr);
				break;
			case R.id.editTextEndDate:
				endDateEdit.setText(dateStr);
				break;
		}
	}

}
