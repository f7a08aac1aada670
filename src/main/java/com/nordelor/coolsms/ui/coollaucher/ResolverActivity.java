/*
 * Shows an app chooser dialog for a cloned copy of the launching intent, built from the platform's
 * own internal resolver layouts, strings and ids, and starts the target the user picks. onCreate
 * loads the "android" package's resolver resources and, if they load and the resolver is not
 * disabled, calls setupResolver. setupResolver builds a ResolverAdapter, picks a list or grid
 * layout, and skips the dialog when only one target exists. After the first layout pass,
 * checkAndFinish runs; if it returns true, a ResolverHighlight is drawn between the row matching
 * the "type" extra and the always control. A PackageMonitor rebuilds the adapter on package
 * changes while registered, with mRegistered tracking its state.
 */
package com.nordelor.coolsms.ui.coollaucher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nordelor.android.common.crash.ErrorReporter;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.util.DensityUtil;
import com.nordelor.coolsms.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResolverActivity extends AlertActivity implements AdapterView.OnItemClickListener {
	public static final String SAMSUNG = "samsung";
	public static final String HUAWEI = "HUAWEI";
	private AbsListView listView;
	private Resources homeResources;
	private String homePackage;
	private ResolverAdapter mAdapter;
	private PackageManager mPm;
	private boolean mAlwaysUseOption;
	private boolean mShowExtended;
	private Button mAlwaysButton;
	private Button onceButton;
	private CheckBox alwaysUseCheckBox;
	private int mIconSize;
	/**
	 * Checked position seen on the previous click, so that a second tap on the same row launches
	 * it; it starts invalid, so the first tap only selects.
	 */
	private int mLastSelected = ListView.INVALID_POSITION;
	/**
	 * Adapter position whose package equals the "type" extra, set in getView; used to drop the
	 * highlight when that row is scrolled out of view.
	 */
	private int focusedPosition;
	private boolean mRegistered;
	/**
	 * A negative value makes setupResolver finish without showing anything; the adapter
	 * constructor writes the value it is given back into this field.
	 */
	private int mMaxTargets = 0;
	private String mimeType;
	/**
	 * True only on the pre-API-16 path that uses the platform checkbox layout; it decides whether
	 * the highlight points at the checkbox or the always button.
	 */
	private boolean useCheckBox;
	/**
	 * 记录“始终”按钮
	 */
	public static View sAlwaysView;
	/**
	 * 记录桌面的item
	 */
	public static View sFirstItemView;
	/**
	 * 提示用户的引导
	 */
	private ResolverHighlight mHighlight;
	private LayoutInflater inflater;
	/**
	 * 监听应用包变化
	 */
	private final PackageMonitor mPackageMonitor = new PackageMonitor() {
		@Override
		public void onSomePackagesChanged() {
			// refresh also finishes the activity if the rebuilt list is empty.
			mAdapter.refresh();
		}
	};

	/**
	 * 克隆意图
	 */
	private Intent cloneIntent() {
		// The copy keeps the action, data, categories and extras. Clearing the component lets
		// queryIntentActivities match every handler rather than one fixed class. Clearing
		// exclude-from-recents stops makeIntent from passing that flag on to the chosen target.
		Intent intent = new Intent(getIntent());
		intent.setComponent(null);
		intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPm = getPackageManager();
		try {
			// Every later layout, string, id and style lookup goes through these resources;
			// homeResources stays null only if this call throws, which sends onCreate to the
			// fallback branch.
			homeResources = mPm.getResourcesForActivity(new ComponentName("android",
					"com.android.internal.app.ResolverActivity"));
			homePackage = getHomePackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (homeResources != null && !DeviceUtils.isResolverDisabled()) {
			Intent intent = getIntent();
			if (intent != null) {
				// This extra is compared with each row's package name in getView to find the row
				// to highlight.
				mimeType = intent.getStringExtra("type");
			}
			Intent targetIntent = cloneIntent();
			int titleId;
			Set<String> categories = targetIntent.getCategories();
			// The home title is used only when the action is MAIN and HOME is the sole category;
			// for example, MAIN with HOME and DEFAULT gets the generic "whichApplication" title.
			if (Intent.ACTION_MAIN.equals(targetIntent.getAction()) && categories != null && categories.size() == 1
					&& categories.contains(Intent.CATEGORY_HOME)) {
				titleId = homeResources.getIdentifier("whichHomeApplication", "string", "android");
			} else {
				titleId = homeResources.getIdentifier("whichApplication", "string", "android");
			}
			// Kept if the lookup fails: getIdentifier returns 0 for an unknown name, and
			// getText(0) throws the NotFoundException caught below.
			String title = "select a home";
			try {
				title = (String) getResources().getText(titleId);
			} catch (Resources.NotFoundException e) {
				ErrorReporter.getInstance(this).handleException(e, false, this);
			}
			setupResolver(savedInstanceState, targetIntent, title, null, null, true);
		} else {
			// No dialog is shown on this path; checkAndFinish lets LauncherGate act and then
			// finishes the activity.
			super.onCreate(savedInstanceState);
			checkAndFinish();
		}
	}

	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
	}

	/**
	 * @param showAlways
	 *            是否显示“始终”按钮
	 */
	protected void setupResolver(final Bundle savedInstanceState, final Intent intent,
			final CharSequence title, final Intent[] initialIntents, final List rList, final boolean showAlways) {
		// The platform dialog theme must be set before super.onCreate so that the window picks it
		// up; if this fails, the error is reported and the default theme stays.
		if (Build.VERSION.SDK_INT >= 14) {
			try {
				int theme = homeResources.getIdentifier("Theme.DeviceDefault.Light.Dialog.Alert", "style",
						"android");
				setTheme(theme);
			} catch (Exception e) {
				ErrorReporter.getInstance(this).handleException(e, false, this);
			}
		}
		// super.onCreate is called here rather than in onCreate, so each creation path must call
		// it exactly once: either through setupResolver or through onCreate's else branch.
		super.onCreate(savedInstanceState);
		try {
			inflater = getLayoutInflater();
			int columns = 0;
			mAlwaysUseOption = showAlways;
			final AlertController.AlertParams params = mAlertParams;
			params.mTitle = title;
			// Registered on the main looper; mRegistered lets onStop, onDestroy, onRestart and the
			// single-target path unregister or re-register without doing it twice.
			mPackageMonitor.register(this, getMainLooper(), false);
			mRegistered = true;
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (Build.VERSION.SDK_INT >= 11) {
				// Used to size every row icon in getView; below API 11 it stays 0.
				mIconSize = am.getLauncherLargeIconSize();
			}
			// The adapter builds its rows in its constructor, so N is already the final row count.
			mAdapter = new ResolverAdapter(this, intent, initialIntents, rList, mMaxTargets, mimeType);
			final int N = mAdapter.getCount();
			try {
				columns = getResources().getInteger(
						homeResources.getIdentifier("config_maxResolverActivityColumns", "integer",
								"android"));
				// Columns are capped at the row count: a config value of 3 with N = 2 gives 2. If
				// the lookup throws, columns stays 0.
				columns = Math.min(N, columns);
			} catch (Exception e) {
				ErrorReporter.getInstance(this).handleException(e, false, this);
			}
			if (mMaxTargets < 0) {
				finish();
			} else {
				if (N > 1) {
					// The old path inflates the platform checkbox layout, hides it and makes the
					// window transparent, so only the highlight flow that follows is seen.
					if (Build.VERSION.SDK_INT < 16) { // Use old style without grid
						int id = homeResources.getIdentifier("always_use_checkbox", "layout", "android");
						params.mView = getLayoutInflater().inflate(homeResources.getLayout(id), null);
						alwaysUseCheckBox = (CheckBox) params.mView.findViewById(homeResources.getIdentifier(
								"alwaysUse", "id", "android"));
						alwaysUseCheckBox.setText(homeResources.getIdentifier("alwaysUse", "string",
								"android"));
						params.mAdapter = mAdapter;
						useCheckBox = true;
						params.mView.setVisibility(View.INVISIBLE);
						getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					} else {
						useCheckBox = false;
						// Samsung tries the grid layout first and falls back to the list; other
						// makers do the reverse. If both fail, the dialog is dismissed and the
						// error is reported.
						if (SAMSUNG.equals(Build.MANUFACTURER)) {
							try {
								inflateGrid(params, columns, showAlways);
							} catch (Exception e) {
								e.printStackTrace();
								try {
									inflateList(params, columns, showAlways);
								} catch (Exception e1) {
									dismiss();
									ErrorReporter.getInstance(this).handleException(e1, true, this);
								}
							}
						} else {
							try {
								inflateList(params, columns, showAlways);
							} catch (Exception e) {
								e.printStackTrace();
								try {
									inflateGrid(params, columns, showAlways);
								} catch (Exception e1) {
									dismiss();
									ErrorReporter.getInstance(this).handleException(e1, true, this);
								}
							}
						}
					}
				} else if (N == 1) {
					// With exactly one target, it is launched directly and no dialog is shown. The
					// monitor is unregistered here because the method returns before the dialog
					// setup.
					startActivity(mAdapter.makeIntent(0));
					mPackageMonitor.unregister();
					mRegistered = false;
					finish();
					return;
				} else {
					// With no targets, only a message is set; params.mView stays null, so the
					// highlight block below is skipped.
					params.mMessage = getResources().getText(
							homeResources.getIdentifier("noApplications", "string", "android"));
				}
				setupAlert();
				// The button bar and highlight apply only when a list, grid or checkbox view was
				// built.
				if (showAlways && params.mView != null) {
					int id = homeResources.getIdentifier("button_bar", "id", "android");
					ViewGroup buttonLayout = (ViewGroup) findViewById(id);
					if (buttonLayout != null) {
						buttonLayout.setVisibility(View.VISIBLE);
						mAlwaysButton = (Button) buttonLayout.findViewById(homeResources.getIdentifier(
								"button_always", "id", "android"));
						try {
							onceButton = (Button) buttonLayout.findViewById(homeResources.getIdentifier(
									"button_once", "id", "android"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						sAlwaysView = mAlwaysButton;
					} else {
						// With no button bar, onItemClick launches on the first tap, because the
						// always option is turned off.
						mAlwaysUseOption = false;
					}
					// 组织显示，直到获取了焦点变换的位置以及首选activity
					final FrameLayout contentPanel = (FrameLayout) getWindow().getDecorView();
					contentPanel.getChildAt(0).setVisibility(View.INVISIBLE);
					params.mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// The listener removes itself on its first call, so the highlight is
							// set up only once.
							if (mAlertParams.mView != null) {
								mAlertParams.mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
								setVisible(false);
							}
							// checkAndFinish always finishes the activity; the highlight is shown
							// only when LauncherGate returned true.
							if (checkAndFinish()) {
								View firstItemView = sFirstItemView;
								View alwaysView = useCheckBox ? alwaysUseCheckBox : mAlwaysButton; // 桌面按钮
								// 如果设置首选Activity的checked位于不可见，那么也不能显示在引导界面
								if (listView != null
										&& (focusedPosition < listView.getFirstVisiblePosition() || focusedPosition > listView
												.getLastVisiblePosition())) {
									alwaysView = null;
									firstItemView = null;
								}
								if (alwaysView != null && firstItemView != null) {
									mHighlight = new ResolverHighlight(MmsApp.getApplication(),
											DensityUtil.getStatusBarHeight(ResolverActivity.this));
									mHighlight.updateTexts(useCheckBox);
									int[] location3 = new int[2];
									alwaysView.getLocationOnScreen(location3);
									int[] location2 = new int[2];
									firstItemView.getLocationOnScreen(location2);
									if (listView != null) {
									}
									// The highlight gets the screen coordinates and heights of the
									// preferred row and of the always control.
									mHighlight.showAtAnchor(location2[0], location2[1], firstItemView.getHeight(),
											location3[0], location3[1], alwaysView.getHeight());
								}
							}
						}
					});
				}
			}
		} catch (Exception e) {
			dismiss();
			ErrorReporter.getInstance(this).handleException(e, true, this);
		}
	}

	private boolean checkAndFinish() {
		// The activity finishes whatever LauncherGate returns; the result only tells the caller
		// whether to continue.
		boolean b = LauncherGate.clDHAndStartAll(this);
		finish();
		return b;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Same steps as inflateList but with the "resolver_grid" layout; if the found view is neither
	 * a ListView nor a GridView, listView stays unset and no adapter is attached.
	 */
	private void inflateGrid(final AlertController.AlertParams params,
							 int maxColumns, boolean alwaysUseOption) {
		params.mView = inflater.inflate(homeResources.getLayout(homeResources.getIdentifier("resolver_grid", "layout",
				"android")), null);
		final View importantView = params.mView.findViewById(homeResources.getIdentifier("resolver_grid", "id",
				"android"));
		if (importantView instanceof ListView) {
			listView = (ListView) importantView;
			setupList(alwaysUseOption);
		} else if (importantView instanceof GridView) {
			listView = (GridView) importantView;
			((GridView) importantView).setNumColumns(maxColumns); // 宫格
			setupList(alwaysUseOption);
		}
	}

	/**
	 * Inflates the platform "resolver_list" layout and wires whichever ListView or GridView it
	 * holds; a GridView also gets the column count.
	 */
	private void inflateList(final AlertController.AlertParams params,
							 int maxColumns, boolean alwaysUseOption) {
		params.mView = inflater.inflate(homeResources.getLayout(homeResources.getIdentifier("resolver_list", "layout",
				"android")), null);
		final View importantView = params.mView.findViewById(homeResources.getIdentifier("resolver_list", "id",
				"android"));
		if (importantView instanceof ListView) {
			listView = (ListView) importantView;
			setupList(alwaysUseOption);
		} else if (importantView instanceof GridView) {
			listView = (GridView) importantView;
			((GridView) importantView).setNumColumns(maxColumns); // 宫格
			setupList(alwaysUseOption);
		}
	}

	/**
	 * Single choice mode is enabled only with the always option, so that onItemClick can read a
	 * checked position.
	 */
	private void setupList(boolean alwaysUseOption) {
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(new ItemLongClickListener());
		if (alwaysUseOption) {
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static anchors are cleared so that they do not keep this activity's views alive
		// after it is destroyed.
		sFirstItemView = null;
		sAlwaysView = null;
		if (mPackageMonitor.registered && mRegistered) {
			mPackageMonitor.unregister();
			mRegistered = false;
		}
	}

	/**
	 * @return the home package name
	 */
	private String getHomePackageName() {
		final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		final PackageManager pm = getPackageManager();
		// If no home activity resolves, this throws, and onCreate's catch leaves homePackage null.
		return pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!mRegistered) {
			mPackageMonitor.register(this, getMainLooper(), false);
			mRegistered = true;
		}
		// Packages may have changed while the activity was stopped, so the rows are rebuilt.
		mAdapter.refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// On API 14 and above, stopping unregisters the monitor. If the activity was launched with
		// NEW_TASK, it finishes unless the stop comes from a configuration change.
		if (Build.VERSION.SDK_INT >= 14) {
			if (mRegistered) {
				mPackageMonitor.unregister();
				mRegistered = false;
			}
			final Intent intent = getIntent();
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
				if (!isChangingConfigurations()) {
					finish();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the button enabled state and the scroll position from the restored checked row.
		if (mAlwaysUseOption) {
			final int checkedPos = listView.getCheckedItemPosition();
			final boolean hasValidSelection = checkedPos != ListView.INVALID_POSITION;
			mLastSelected = checkedPos;
			mAlwaysButton.setEnabled(hasValidSelection);
			onceButton.setEnabled(hasValidSelection);
			if (hasValidSelection) {
				listView.setSelection(checkedPos);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		final int checkedPos = listView.getCheckedItemPosition();
		final boolean hasValidSelection = checkedPos != ListView.INVALID_POSITION;
		// Launches when there is no always option, or when the tapped row is already the checked
		// one. Example: the first tap on row 2 only enables the buttons and stores 2; a second tap
		// on row 2 launches it.
		if (!mAlwaysUseOption || (hasValidSelection && mLastSelected == checkedPos)) {
			onTargetSelected(position, false);
		} else {
			mAlwaysButton.setEnabled(hasValidSelection);
			onceButton.setEnabled(hasValidSelection);
			if (hasValidSelection) {
				listView.smoothScrollToPosition(checkedPos);
			}
			mLastSelected = checkedPos;
		}
	}

	void onTargetSelected(int position, boolean always) {
		// Guards against starting a second target while the activity is finishing.
		if (isFinishing()) return;
		final ResolveInfo ri = mAdapter.getResolveInfo(position);
		final Intent intent = mAdapter.makeIntent(position);
		startSelected(ri, intent, always);
		finish();
	}

	protected void startSelected(ResolveInfo ri, Intent intent, boolean always) {
		if (mAlwaysUseOption && mAdapter.queriedActivities != null) {
			IntentFilter filter = new IntentFilter();
			if (intent.getAction() != null) {
				filter.addAction(intent.getAction());
			}
			Set<String> categories = intent.getCategories();
			if (categories != null) {
				for (String cat : categories) {
					filter.addCategory(cat);
				}
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			final int cat = ri.match & IntentFilter.MATCH_CATEGORY_MASK;
			if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
				String mimeType = intent.resolveType(this);
				if (mimeType != null) {
					try {
						filter.addDataType(mimeType);
					} catch (IntentFilter.MalformedMimeTypeException e) {
						filter = null;
					}
				}
			}
			if (filter != null) {
				final int N = mAdapter.queriedActivities.size();
				final ComponentName[] set = new ComponentName[N];
				int bestMatch = 0;
				for (int i = 0; i < N; i++) {
					ResolveInfo r = (ResolveInfo) mAdapter.queriedActivities.get(i);
					set[i] = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
					if (r.match > bestMatch) bestMatch = r.match;
				}
			}
		}
		// The chosen intent is started whenever it is non-null, whatever the always flag is.
		if (intent != null) {
			startActivity(intent);
		}
	}

	void showAppDetails(ResolveInfo ri) {
		// A long press opens the system app-details screen for the row's package.
		startActivity(new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				.setData(Uri.fromParts("package", ri.activityInfo.packageName, null))
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
	}

	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			ResolveInfo ri = mAdapter.getResolveInfo(position);
			showAppDetails(ri);
			return true;
		}
	}

	/**
	 * One adapter row. sourceIntent is set only for entries from initialIntents, and makeIntent
	 * then uses it instead of the base intent.
	 */
	private final class DisplayInfo {
		ResolveInfo resolveInfo;
		CharSequence label;
		CharSequence subLabel;
		Drawable icon;
		Intent sourceIntent;

		DisplayInfo(ResolveInfo pri, CharSequence pLabel, CharSequence pSublabel, Intent sourceIntent) {
			resolveInfo = pri;
			label = pLabel;
			subLabel = pSublabel;
			this.sourceIntent = sourceIntent;
		}
	}

	/**
	 * Turns a query result, or a supplied list, into display rows and renders them with platform
	 * item layouts. Rows are rebuilt by the constructor and by refresh.
	 */
	private final class ResolverAdapter extends BaseAdapter {
		List queriedActivities;
		private final Intent baseIntent;
		private final Intent[] initialIntents;
		private final List requestedList;
		List displayInfos;
		private final LayoutInflater inflater;
		private final String preferredPackage;

		public ResolverAdapter(Context context, Intent intent, Intent[] initialIntents, List rList,
							   int launchedFromUid, String type) {
			baseIntent = new Intent(intent);
			this.initialIntents = initialIntents;
			requestedList = rList;
			// Writes the caller's value back to the activity field that setupResolver checks for a
			// negative value.
			mMaxTargets = launchedFromUid;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			displayInfos = new ArrayList();
			preferredPackage = type;
			rebuildList();
		}

		public void refresh() {
			rebuildList();
			notifyDataSetChanged();
			if (getCount() == 0) {
				ResolverActivity.this.finish();
			}
		}

		private void rebuildList() {
			displayInfos.clear();
			List<ResolveInfo> currentResolveList = null;
			// A supplied list is used as it is, and queriedActivities is set to null. Otherwise
			// the intent is queried, with resolved filters requested only when the always option
			// is on.
			if (requestedList != null) {
				currentResolveList = requestedList;
				queriedActivities = null;
			} else {
				currentResolveList = queriedActivities = mPm.queryIntentActivities(baseIntent,
						PackageManager.MATCH_DEFAULT_ONLY | (mAlwaysUseOption ? PackageManager.GET_RESOLVED_FILTER : 0));
			}
			int N;
			if (currentResolveList != null && (N = currentResolveList.size()) > 0) {
				// Only display the first matches that are either of equal
				// priority or have asked to be default options.
				ResolveInfo r0 = currentResolveList.get(0);
				// Keeps only the leading entries that share the first entry's priority and default
				// flag. Example: priorities [5, 5, 0, 0] remove indexes 2 and 3, leaving N = 2.
				// Before the first removal, queriedActivities is replaced by a copy, so it keeps
				// the full query result.
				for (int i = 1; i < N; i++) {
					ResolveInfo ri = currentResolveList.get(i);
					if (r0.priority != ri.priority || r0.isDefault != ri.isDefault) {
						while (i < N) {
							if (queriedActivities == currentResolveList) {
								queriedActivities = new ArrayList(queriedActivities);
							}
							currentResolveList.remove(i);
							N--;
						}
					}
				}
				if (N > 1) {
					// Rows are sorted by display label, so equal labels end up next to each other
					// for the grouping below.
					Comparator<ResolveInfo> rComparator = new ResolveInfo.DisplayNameComparator(mPm);
					Collections.sort(currentResolveList, rComparator);
				}
				// First put the initial items at the top.
				if (initialIntents != null) {
					// Initial intents go at the top; null entries and entries that do not resolve
					// are skipped, and a LabeledIntent supplies its own label and icon resources.
					for (int i = 0; i < initialIntents.length; i++) {
						Intent ii = initialIntents[i];
						if (ii == null) {
							continue;
						}
						ActivityInfo ai = ii.resolveActivityInfo(getPackageManager(), 0);
						if (ai == null) {
							continue;
						}
						ResolveInfo ri = new ResolveInfo();
						ri.activityInfo = ai;
						if (ii instanceof LabeledIntent) {
							LabeledIntent li = (LabeledIntent) ii;
							ri.resolvePackageName = li.getSourcePackage();
							ri.labelRes = li.getLabelResource();
							ri.nonLocalizedLabel = li.getNonLocalizedLabel();
							ri.icon = li.getIconResource();
						}
						displayInfos.add(new DisplayInfo(ri, ri.loadLabel(getPackageManager()), null, ii));
					}
				}
				// Consecutive entries with the same label, or the package name when there is no
				// label, form one group, and each group is passed to appendGroup. Example: labels
				// [A, A, B] give appendGroup(0, 1) and then appendGroup(2, 2).
				ResolveInfo ri = currentResolveList.get(0);
				CharSequence logo = ri.loadLabel(mPm);
				mShowExtended = false;
				int start = 0;
				for (int i = 1; i < N; i++) {
					if (logo == null) {
						logo = ri.activityInfo.packageName;
					}
					ResolveInfo add = currentResolveList.get(i);
					CharSequence extra = add.loadLabel(mPm);
					if (extra == null) {
						extra = add.activityInfo.packageName;
					}
					if (!extra.equals(logo)) {
						appendGroup(currentResolveList, start, i - 1, ri, logo);
						ri = add;
						logo = extra;
						start = i;
					}
				}
				appendGroup(currentResolveList, start, N - 1, ri, logo);
			}
		}

		private void appendGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro,
								 CharSequence roLabel) {
			if (end - start + 1 == 1) {
				// Only one in this group...  But is it the preferred one?
				for (int i = 0; i < rList.size(); i++) {
					final String pkgName = rList.get(i).activityInfo.packageName;
					if (TextUtils.isEmpty(homePackage) ? false : pkgName.equals(homePackage)) break;
				}
				// A group of one gets no sublabel.
				displayInfos.add(new DisplayInfo(ro, roLabel, null, null));
				return;
			}
			// If any group has more than one entry, bindView shows subtitles on every row.
			mShowExtended = true;
			boolean usePkg = false;
			final CharSequence startApp = ro.activityInfo.applicationInfo.loadLabel(mPm);
			if (startApp == null) {
				usePkg = true;
			}
			// Sublabels are application labels, unless one is missing or two match; then package
			// names are used. Example: two activities whose apps are both labelled "X" get their
			// package names.
			if (!usePkg) {
				// Do a pass to see if we need to use the package names
				// instead due to duplicate names.
				HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
				duplicates.add(startApp);
				for (int j = start + 1; j <= end; j++) {
					final CharSequence jApp = rList.get(j).activityInfo.applicationInfo
							.loadLabel(mPm);
					if (jApp == null || duplicates.contains(jApp)) {
						usePkg = true;
						break;
					} else {
						duplicates.add(jApp);
					}
				}
				duplicates.clear();
			}
			for (int k = start; k <= end; k++) {
				final ResolveInfo add = rList.get(k);
				if (usePkg) {
					// Use the package name, since we don't have a unique name for this
					// label.
					displayInfos.add(new DisplayInfo(add, roLabel, add.activityInfo.packageName, null));
				} else {
					displayInfos.add(new DisplayInfo(add, roLabel,
							add.activityInfo.applicationInfo.loadLabel(mPm), null));
				}
			}
		}

		public ResolveInfo getResolveInfo(int position) {
			return ((DisplayInfo) displayInfos.get(position)).resolveInfo;
		}

		public Intent makeIntent(int position) {
			final DisplayInfo d = ((DisplayInfo) displayInfos.get(position));
			// The row's initial intent, or else the base intent, is copied, gets forward-result
			// and previous-is-top flags, and is pinned to the row's activity.
			Intent intent = new Intent(d.sourceIntent != null ? d.sourceIntent : baseIntent);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			ActivityInfo ai = d.resolveInfo.activityInfo;
			intent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
			return intent;
		}

		@Override
		public int getCount() {
			return displayInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return displayInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// If inflation throws NotFoundException, the dialog is dismissed and this blank view
			// is returned.
			View view = new View(ResolverActivity.this);
			try {
				if (convertView == null) {
					// The item layout follows the same maker-based order, grid first or list
					// first, as setupResolver.
					if (SAMSUNG.equals(Build.MANUFACTURER) || HUAWEI.equals(Build.MANUFACTURER)) {
						try {
							view = inflater.inflate(homeResources.getLayout(homeResources
									.getIdentifier("resolve_grid_item", "layout", "android")), parent,
									false);
						} catch (Exception e) {
							e.printStackTrace();
							view = inflater.inflate(homeResources.getLayout(homeResources
									.getIdentifier("resolve_list_item", "layout", "android")), parent,
									false);
						}
					} else {
						try {
							view = inflater.inflate(homeResources.getLayout(homeResources
									.getIdentifier("resolve_list_item", "layout", "android")), parent,
									false);
						} catch (Exception e) {
							e.printStackTrace();
							view = inflater.inflate(homeResources.getLayout(homeResources
									.getIdentifier("resolve_grid_item", "layout", "android")), parent,
									false);
						}
					}
					ViewHolder holder = new ViewHolder(view);
					view.setTag(holder);
					ViewGroup.LayoutParams lp = holder.icon.getLayoutParams();
					// Icons are sized to the launcher large icon size found in setupResolver.
					lp.width = lp.height = mIconSize;
				} else {
					view = convertView;
				}
				bindView(view, (DisplayInfo) displayInfos.get(position));
				String pkg = ((DisplayInfo) displayInfos.get(position)).resolveInfo.activityInfo.packageName;
				// Records the position and view of the preferred row for the highlight; because
				// views are reused, sFirstItemView is the view most recently bound to that
				// package.
				if (preferredPackage.equals(pkg)) {
					focusedPosition = position;
					sFirstItemView = view;
				}
			} catch (Resources.NotFoundException e) {
				dismiss();
				ErrorReporter.getInstance(ResolverActivity.this).handleException(e, true, ResolverActivity.this);
			}
			return view;
		}

		private final void bindView(View view, DisplayInfo info) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder != null) {
				holder.title.setText(info.label);
				// Subtitles appear only when some group needed sublabels.
				if (mShowExtended) {
					holder.subtitle.setVisibility(View.VISIBLE);
					holder.subtitle.setText(info.subLabel);
				} else {
					holder.subtitle.setVisibility(View.GONE);
				}
				if (info.icon == null) {
				}
				holder.icon.setImageDrawable(info.icon);
			}
		}
	}

	class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public ImageView icon;

		/**
		 * The ids are looked up in the platform resources, so the fields are null if the inflated
		 * item layout lacks them.
		 */
		public ViewHolder(View view) {
			title = (TextView) view.findViewById(homeResources.getIdentifier("text1", "id", "android"));
			subtitle = (TextView) view.findViewById(homeResources.getIdentifier("text2", "id", "android"));
			icon = (ImageView) view.findViewById(homeResources.getIdentifier("icon", "id", "android"));
		}
	}
}
