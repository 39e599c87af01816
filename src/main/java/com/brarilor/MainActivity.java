/*
 * Main screen: a two-page ViewPager with a status page and a process list, plus popup and options
 * menus for settings and help. onCreate builds both pages and picks the starting page from the
 * launching intent or a saved default. It then sets up the page controllers in an order that
 * depends on that page, and attaches a listener that re-initialises or refreshes whichever page
 * becomes visible. onPause stops the status page, onResume re-runs the setup for the visible page,
 * and finish ends the whole process.
 */
package com.brarilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import assistant.cleanassistant.TaskManager;

import com.androidassistant.free.R;
import com.mopub.ad.AdControl;
import com.mpaaos.mpaopenscr;
import com.mpaud.ups;
import com.tools.tools.PagerSlidingTabStrip;
import com.tools.tools.TabPagerAdapter;
import com.tools.tools.ThemeUtils;

public class MainActivity extends Activity {
	StatusTab statusTab;
	public AlertDialog dialog;
	ViewPager pager;
	LinearLayout menuContainer;
	ProcessListController processTab;
	TabPagerAdapter pagerAdapter;
	ViewPager.OnPageChangeListener pageListener;
	/**
	 * -1 means no page was requested; onCreate replaces it with the intent extra or the saved
	 * default.
	 */
	public int tabIndex = -1;
	SharedPreferences prefs;
	/**
	 * Counts key presses seen by onKeyDown; once it is non-zero, the next onResume finishes the
	 * activity.
	 */
	int backPressCount = 0;

	/**
	 * Usable from any activity: builds a two-item popup anchored at the given view that opens
	 * either the settings screen or a help dialog with the version name and code. The help dialog
	 * offers a store link only when ThemeUtils reports the free build.
	 */
	public static void showPopupMenu(Activity activity, View anchorView) {
		PopupMenu popup = new PopupMenu(activity, anchorView);
		// menu item ids
		final int SETTING = 0;
		final int HELP = 1;
		Menu menu = popup.getMenu();
		menu.add(Menu.NONE, SETTING, 0, R.string.menu_settins);
		menu.add(Menu.NONE, HELP, 0, R.string.menu_help);
		ThemeUtils.isFreeVersion(activity);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case SETTING:
					activity.startActivity(new Intent(activity, SettingsActivity.class));
					break;
				case HELP: {
					try {
						// Any failure here, including a missing package entry, is swallowed and no
						// dialog appears.
						PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						AlertDialog.Builder b = new AlertDialog.Builder(activity);
						b.setTitle(R.string.menu_help);
						// The help text is formatted with the version name and code, for example
						// "1.2 build 12".
						b.setMessage(String.format(activity.getString(R.string.help), pi.versionName + " build " + pi.versionCode));
						b.setNegativeButton(android.R.string.ok, new Dialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						if (ThemeUtils.isFreeVersion(activity))
						{
							b.setPositiveButton(R.string.removeads, new Dialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(new Intent(Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id=com.androidassistant.paid")));
								}
							});
						}
						b.show();
					} catch (Exception ex) {
					}
				}
					break;
				}
				return true;
			}
		});
		popup.show();
	}

	@Override
	public void finish() {
		// Resets the accessibility type to -1, then terminates the process with System.exit, which
		// takes every component running in it along.
		TaskManager.Companion.setAccessibilityType(this, -1);
		System.exit(0);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Shows a toast with a fixed message stored as Base64 before anything else runs.
		byte[] b = Base64.decode("ICDvvKHvvLDvvKvvvKjvvY/vvY3vvYXvvI7vvY7vvYXvvZQgICA=", Base64.DEFAULT);
		Toast.makeText(this, new String(b), Toast.LENGTH_LONG).show();

		// Both calls run before super.onCreate, so the activity's window, theme and content are
		// not yet set up when they receive it.
		ups.mpaprocess(this);
		mpaopenscr.process(this);

		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws an exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.applyTheme(this);
		this.setContentView(R.layout.pop_activity_main);
		this.findViewById(R.id.pop_title).setBackgroundColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		// A launching intent may choose the page with the "index" extra; otherwise the saved
		// "defaultTab" preference is used, falling back to 0.
		tabIndex = getIntent().getIntExtra("index", -1);
		if (tabIndex == -1) {
			tabIndex = prefs.getInt("defaultTab", 0);
		}
		/* --- prepare adding views to various tabs */
		statusTab = new StatusTab(this);
		processTab = new ProcessListController(this);
		// Titles and views are parallel arrays indexed by page, so page 0 is the status view and
		// page 1 the process list.
		CharSequence titles[] = new CharSequence[2];
		titles[0] = getString(R.string.title_status);
		titles[1] = getString(R.string.title_process);
		View views[] = new View[2];
		views[0] = statusTab.inflateView();
		views[1] = processTab.createView();
		pagerAdapter = new TabPagerAdapter(titles, views);
		pager = (ViewPager) this.findViewById(R.id.viewPager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(tabIndex);
		// The visible page's controller is initialised first. Page 1 also refreshes its list
		// without forcing. Any index outside 0 to 2 initialises neither controller.
		switch (tabIndex) {
		case 0:
			statusTab.init();
			processTab.initialize();
			break;
		case 1:
			processTab.initialize();
			statusTab.init();
			processTab.refresh(false);
			break;
		case 2:
			processTab.initialize();
			statusTab.init();
			break;
		}
		pageListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// reports the selected tab and refreshes its content
			@Override
			public void onPageSelected(int position) {
				// Names are indexed by position, so selecting page 1 sends "Processes" to
				// AdControl.
				String tabNames[] = { "status", "Processes" };
				AdControl.sendMessage(MainActivity.this, tabNames[position]);
				switch (position) {
				case 0:
					statusTab.init();
					break;
				case 1:
					// Leaving the status page stops it before the process list is refreshed.
					statusTab.setRunning(false);
					processTab.refresh(false);
					break;
				case 2:
					statusTab.setRunning(false);
					break;
				}
			}
		};
		PagerSlidingTabStrip pagerTab = (PagerSlidingTabStrip) this.findViewById(R.id.tablayout1);
		pagerTab.setViewPager(pager);
		pager.setCurrentItem(tabIndex);
		findViewById(R.id.menu_more).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is anchored to the textView element rather than to the clicked button.
				showPopupMenu(MainActivity.this, findViewById(R.id.textView));
			}
		});
		// The listener is added only after the initial setCurrentItem calls, so the starting page
		// is set up by the switch above and not by onPageSelected.
		pager.addOnPageChangeListener(pageListener);
		SettingsActivity.Companion.updateNotification(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		// Ids 2 and 3 match the settings and help cases in onOptionsItemSelected.
		item = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_settins);
		item.setIcon(android.R.drawable.ic_menu_preferences);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = menu.add(Menu.NONE, 3, Menu.NONE, R.string.menu_help);
		item.setIcon(android.R.drawable.ic_menu_info_details);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The post-increment compares the old count, so the first two key presses take the else
		// branch and the third finishes. Any key counts, not only back.
		if (backPressCount++ > 1) {
			finish();
		} else {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

				// If AdControl reports true, the activity finishes at once; either way the back
				// key is consumed.
				if (AdControl.displayAdsForO(this)) {
					this.finish();
				}

				if (menuContainer != null) {
					menuContainer.removeAllViews();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Id 4 offers a store review of this package and id 5 calls ThemeUtils.removeAds; every
		// case still passes the item to the superclass.
		switch (item.getItemId()) {
		case 2:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case 3: {
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle(R.string.menu_help);
				b.setMessage(String.format(getString(R.string.help), pi.versionName + " build " + pi.versionCode));
				b.setNegativeButton(android.R.string.ok, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.show();
			} catch (Exception ex) {
			}
		}
			break;
		case 4: {
			(new AlertDialog.Builder(this)).setTitle(R.string.write_reviews_title).setMessage(R.string.write_reviews)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
						}
					}).show();
		}
			break;
		case 5:
			ThemeUtils.removeAds(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the status page and closes the public dialog field if it is showing.
		statusTab.setRunning(false);
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onResume() {
		// Repeats the per-page setup that onPageSelected does for the page currently shown.
		if (pager != null && pager.getCurrentItem() == 1)
			if (processTab != null)
				processTab.refresh(false);
		if (pager != null && pager.getCurrentItem() == 0)
			statusTab.init();
		super.onResume();
		System.out.println(backPressCount);
		// Once onKeyDown has counted a key press, coming back to this activity ends the app
		// through finish.
		if (backPressCount > 0)
			finish();
	}
}
