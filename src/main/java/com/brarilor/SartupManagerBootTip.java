/*
 * Shows a dialog listing the apps whose package names arrive in the "packageNameList" intent
 * extra, one icon-and-label row per app. Tapping a row passes that package to
 * ThemeUtils.switchBootItem and greys the row; the neutral button does the same for every row and
 * then closes. OK or cancel also finishes the activity, so the activity lives only as long as the
 * dialog.
 */
package com.brarilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidassistant.free.R;
import com.tools.tools.ThemeUtils;

public class SartupManagerBootTip extends Activity implements DialogInterface.OnCancelListener {
	PackageManager packageManager;
	SharedPreferences bootPrefs;
	Resources resources;
	/**
	 * Pixel sizes read from dimension resources in onCreate; rows are built only after that, when
	 * the list draws them.
	 */
	int padding, iconSize;

	/**
	 * Wrap width with weight 1 lets each label take the space left after its icon; one instance is
	 * shared by every row.
	 */
	LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

	/**
	 * Holds AppEntry objects and builds each row itself, so the simple_list_item_1 layout given to
	 * the superclass is never inflated.
	 */
	class AppListAdapter extends ArrayAdapter<Object> {
		protected AppListAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1);
		}

		// greys out an entry once it has been switched
		public void markInactive(int index) {
			((AppEntry) this.getItem(index)).textColor = Color.GRAY;
			// Forces the list to rebuild its rows, which then pick up the grey color.
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call; convertView is not reused.
			return ((AppEntry) this.getItem(position)).buildView();

		}
	}

	class AppEntry {
		Drawable icon;
		int textColor;
		String label, packageName;

		/**
		 * Any failure while loading the icon, label or package name is swallowed, and missing text
		 * falls back to "Unkown", so an entry is always created.
		 */
		public AppEntry(PackageInfo packageInfo) {
			try {
				this.icon = packageInfo.applicationInfo.loadIcon(packageManager);
				this.label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
				this.packageName = packageInfo.applicationInfo.packageName;
			} catch (Exception e) {
			}
			// Rows start white; markInactive later turns them grey.
			this.textColor = Color.WHITE;
			if (this.label == null)
				this.label = "Unkown";
			if (this.packageName == null)
				this.packageName = "Unkown";
		}

		public View buildView() {
			LinearLayout linearLayout = new LinearLayout(SartupManagerBootTip.this);

			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setPadding(padding, padding, padding, padding);
			ImageView icon = new ImageView(SartupManagerBootTip.this);
			icon.setImageDrawable(this.icon);
			TextView text = new TextView(SartupManagerBootTip.this);
			text.setPadding(padding, 0, 0, 0);
			text.setSingleLine(true);
			text.setTextSize(20);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setTextColor(this.textColor);
			text.setText(this.label);
			// The icon is sized to a square of iconSize by iconSize pixels.
			linearLayout.addView(icon, iconSize, iconSize);
			linearLayout.addView(text, labelParams);
			return linearLayout;
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = this.getResources();
		padding = resources.getDimensionPixelSize(R.dimen.size_5);
		iconSize = resources.getDimensionPixelSize(R.dimen.size_38);

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because the view is handed to the dialog through setView.
		View view = inflater.inflate(R.layout.startupmanager_boottip, null);

		final ListView listView = (ListView) view.findViewById(R.id.listview);
		final AppListAdapter adapter = new AppListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ThemeUtils.switchBootItem(SartupManagerBootTip.this,
						((AppEntry) adapter.getItem(position)).packageName);
				adapter.markInactive(position);
			}
		});

		// packageManager is set before any AppEntry is created, because the AppEntry constructor
		// reads it.
		this.packageManager = getPackageManager();
		this.bootPrefs = getSharedPreferences("bootItem", Context.MODE_PRIVATE);
		java.util.List<String> packageNameList;
		// The extra must be present, since the loop below iterates over it directly.
		packageNameList = getIntent().getStringArrayListExtra("packageNameList");
		for (String packageName : packageNameList) {
			try {
				adapter.add(new AppEntry(packageManager.getPackageInfo(packageName, 0)));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Cancelling the dialog, for example with back, reaches onCancel, which finishes the
		// activity just like the OK button.
		new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setView(view)
				.setNeutralButton(R.string.startupmanager_allswitchto,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Switches every listed package, including rows already tapped,
								// which are switched again.
								for (int i = 0; i < adapter.getCount(); i++)
									ThemeUtils.switchBootItem(SartupManagerBootTip.this,
											((AppEntry) adapter.getItem(i)).packageName);
								finish();
							}
						}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setOnCancelListener(this).show();

	}
}
