/*
 * Hosts a contacts picker screen: it inflates a title bar with back, batch and search buttons,
 * embeds a ContactsPage (built as SmsContactsView) in a content frame, and lazily inflates a
 * bottom button bar and a top search bar from ViewStubs. The current selection lives in the
 * ContactCacheManager singleton. When that manager's mode is 0, a single pick submits at once;
 * otherwise picks accumulate and the submit label shows the count. Submitting either opens an SMS
 * compose screen (asView true) or returns numbers or ids plus names to the calling Activity. The
 * view-level mode field is separate from the manager's mode and controls the batch button and what
 * the page is told.
 */
package com.nordelor.coolsms.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.background.pro.StatisticsUploader;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.preference.CustomPreference;
import com.nordelor.coolsms.ui.drawingcache.DrawingCacheHelper;
import com.nordelor.coolsms.ui.drawingcache.DrawingCacheHost;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.widget.SearchEditText;
import com.nordelor.coolsms.util.AppUtil;

/**
 * Acts as the page's selection listener, so page events call OnContactsSelected,
 * OnContactsUnselected and onContactsSelectedChanged. Lifecycle and back-key calls from the host
 * are forwarded to the page only after gotoContactsTab has created it.
 */
public class ContactsView extends LinearLayout implements View.OnClickListener,
        DrawingCacheHost, ContactSelectionListener {
    /**
     * The constructing Context cast to Activity; a Context that is not an Activity makes both
     * constructors throw ClassCastException.
     */
    private Activity activity;
    private LinearLayout titleBar;
    private TextView titleText;
    private ImageView backButton;
    private ImageButton batchButton;
    private ImageView batchRedIndicator;
    private FrameLayout contentContainer;
    /**
     * View-level mode, distinct from ContactCacheManager's mode. 0 hides the batch button; other
     * values show it. Back handling treats 1 and 2 specially, and selection handling treats 2 and
     * 3.
     */
    private int mode = 0;

    /**
     * When true, submit composes an SMS to the selected numbers; when false, the selection is
     * returned through setResult and the Activity finishes.
     */
    private boolean asView = true;
    /**
     * While true, gotoContactsTab does not push mode to the page; lazyloadData pushes it later,
     * once.
     */
    public boolean mLazyLoadData = false;
    private ContactsPage contactsPage;
    private boolean pendingFlag = false;
    /**
     * Only stored and read through the accessors below, and cleared by setArguments.
     */
    private boolean requestFromGoWidget = false;

    /**
     * Null until initButtonBar inflates the ViewStub. initViews always does this during
     * construction, so submitButton and cancelButton exist before any later use.
     */
    private LinearLayout buttonBar;
    private Button submitButton;
    private Button cancelButton;

    private Bundle arguments;

    /**
     * Chooses whether the result Intent carries "numbers" (from getTitles) or "ids" (from getIds).
     */
    private boolean returnNumbers;

    private CustomPreference preferences;

    /**
     * Null until the first search button click runs initSearchBar; searchBox stays null until then
     * too.
     */
    private LinearLayout topSearchView;
    private ImageButton searchButton;
    private ImageButton searchBackButton;
    private SearchEditText searchBox;
    /**
     * True while the search bar is shown. processBackPressed checks it first, so a back press
     * closes search before doing anything else.
     */
    private boolean searching = false;
    /**
     * Mirrors the flag passed to setChildrenDrawnWithCacheEnabled, so buildChildrenDrawingCache
     * only enables it when it is off.
     */
    private boolean childrenDrawnWithCache;
    private boolean drawingCacheBuilt;

    /**
     * Read from arguments. At 0 the buttons read ok/cancel. Any other value relabels them
     * vcard/text and turns cancel into a second submit that reports vcard_type 19 instead of 27.
     */
    private int vcardType = 0;

    public ContactsView(Context context) {
        super(context);
        this.activity = (Activity) context;
        init(context, null);
    }

    public ContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = (Activity) context;
        init(context, attrs);
    }

    public void hideTopTitlePanel() {
        if (titleBar != null) {
            titleBar.setVisibility(GONE);
        }
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * the findViewById calls on this resolve them.
     */
    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.contacts_view, this, true);

        contentContainer = (FrameLayout) findViewById(R.id.content);
        // Must run before initViews, which reads the red-indicator preference through this object.
        preferences = CustomPreference.getInstance(activity);

        initViews();
        setTitle();
    }

    private void initViews() {
        // Runs before the count check so submitButton exists for setText below and for
        // setArguments later, even when the bar starts hidden.
        initButtonBar();

        // The shared selection may already hold entries. With 3 entries the bar shows and the
        // submit label becomes the ok string followed by "(3)".
        if (ContactCacheManager.getInstance().getCount() == 0) {
            setButtonBarVisible(View.GONE);
        } else {
            setButtonBarVisible(View.VISIBLE);
            submitButton.setText(getTitleWithCount(R.string.ok));
        }

        titleBar = (LinearLayout) findViewById(R.id.title_bar);
        titleText = (TextView) findViewById(R.id.contacts_text);

        backButton = (ImageView) findViewById(R.id.contacts_top_back_view);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        batchButton = (ImageButton) findViewById(R.id.batch);
        batchRedIndicator = (ImageView) findViewById(R.id.batch_red_indicator);

        searchButton = (ImageButton) findViewById(R.id.search_btn);

        // Shown here but hidden again at once by setMode when mode is still 0.
        batchButton.setVisibility(View.VISIBLE);
        // The preference defaults to true, so the indicator shows until the first batch tap stores
        // false.
        if (preferences.getBoolean("pref_key_red_indicator_batch",
                true)) {
            batchRedIndicator.setVisibility(VISIBLE);
        }

        // contactsPage is still null here, so this only updates the batch button and indicator.
        setMode(mode);

        batchButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
    }

    /**
     * Lookups run only on the first call, which keeps the listeners from being attached twice. The
     * fallback id covers the case where the ViewStub has already been replaced by its inflated
     * layout. The skin is reapplied on every call.
     */
    private void initSearchBar() {
        if (topSearchView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.top_search_viewStub);
            if (viewStub != null) {
                topSearchView = (LinearLayout) viewStub.inflate();
            } else {
                topSearchView = (LinearLayout) findViewById(R.id.top_search_view);
            }
            searchBox = (SearchEditText) topSearchView.findViewById(R.id.search_box);
            searchBox.setFocusable(true);
            searchBox.setFocusableInTouchMode(true);
            searchBackButton = (ImageButton) topSearchView.findViewById(R.id.search_back);
            // Leaving search clears the text, which also fires afterTextChanged with an empty
            // query, then sends "" to the page again explicitly.
            searchBackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSearchInputActive(false);
                    setSearchVisible(false);
                    if (contactsPage != null) {
                        contactsPage.onSearch("");
                    }
                }
            });
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (contactsPage != null) {
                        contactsPage.onSearch(s.toString());
                    }
                }
            };
            searchBox.addTextChangedListener(textWatcher);
            searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returning false leaves the editor action to default handling.
                    return false;
                }
            });
        }
        loadSearchBarSkin();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.batch:
                // The first batch tap dismisses the indicator for good by persisting false.
                batchRedIndicator.setVisibility(View.GONE);
                preferences.putBoolean("pref_key_red_indicator_batch", false);
                preferences.commit(activity);

                // Toggles the shared selection between mode 0 (single pick submits immediately)
                // and 1 (multi-select with the button bar). In both branches the page is handed a
                // new empty Bundle.
                if (ContactCacheManager.getInstance().getMode() == 0) {
                    ContactCacheManager.getInstance()
                            .setMode(1);
                    setButtonBarVisible(View.VISIBLE);
                    Bundle arguments = new Bundle();
                    if (contactsPage != null) {
                        contactsPage.setArguments(arguments);
                    }
                    StatisticsUploader.logEvent("contact_mutil_select", null);
                } else {
                    ContactCacheManager.getInstance()
                            .setMode(0);
                    setButtonBarVisible(View.GONE);

                    Bundle arguments = new Bundle();
                    if (contactsPage != null) {
                        contactsPage.setArguments(arguments);
                    }
                }
                break;
            case R.id.contacts_top_back_view:
                Activity ac = (Activity) getContext();
                // Cancels and finishes, then clears the shared selection; finish does not stop
                // this method, so the reset still runs.
                ac.setResult(Activity.RESULT_CANCELED);
                setButtonBarVisible(View.GONE);
                ac.finish();

                ContactCacheManager.getInstance().reset();
                break;
            case R.id.search_btn:
                onSearchButtonClick();
                break;
            default:
                break;
        }
    }

    public void onSearchButtonClick() {
        // Must come first: setSearchVisible and setSearchInputActive dereference topSearchView and
        // searchBox, which start out null.
        initSearchBar();
        setSearchVisible(true);
        setSearchInputActive(true);
    }

    private void setSearchVisible(boolean visible) {
        if (visible) {
            // The title bar becomes INVISIBLE rather than GONE, so it keeps its layout space.
            setTopTopPanelVisible(false);
            topSearchView.setVisibility(VISIBLE);
            searching = true;
        } else {
            topSearchView.setVisibility(GONE);
            searching = false;
            setTopTopPanelVisible(true);
        }
    }

    private void setSearchInputActive(boolean active) {
        if (active) {
            searchBox.requestFocus();
            AppUtil.showKeyboard(activity, searchBox);
        } else if (!active) {
            // Clearing the text also triggers the TextWatcher, so the page receives an empty
            // query.
            searchBox.setText("");
            searchBox.clearFocus();
            AppUtil.hideKeyboard(activity, searchBox);
        }
    }

    /**
     * Switches only between VISIBLE and INVISIBLE; hideTopTitlePanel is the only path here that
     * uses GONE.
     */
    public void setTopTopPanelVisible(boolean visible) {
        if (titleBar != null) {
            if (visible) {
                titleBar.setVisibility(View.VISIBLE);
            } else {
                titleBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Syncs the bar with the manager's mode only. It does not check the count, so multi-select
     * with zero entries still shows the bar.
     */
    public void updateState() {
        if (ContactCacheManager.getInstance().getMode() != 0) {
            setButtonBarVisible(View.VISIBLE);
            Bundle arguments = new Bundle();
            if (contactsPage != null) {
                contactsPage.setArguments(arguments);
            }
        } else {
            setButtonBarVisible(View.GONE);
            Bundle arguments = new Bundle();
            if (contactsPage != null) {
                contactsPage.setArguments(arguments);
            }
        }

    }

    /**
     * Only VISIBLE inflates the bar; hiding a bar that was never inflated does nothing.
     */
    private void setButtonBarVisible(int visibility) {
        if (visibility == View.VISIBLE) {
            initButtonBar();
        }
        if (buttonBar != null) {
            buttonBar.setVisibility(visibility);
        }
    }

    /**
     * Builds the bar once. The labels are chosen from vcardType at that time; setArguments
     * relabels them afterwards.
     */
    private void initButtonBar() {
        if (buttonBar == null) {
            ViewStub barViewStub = (ViewStub) findViewById(R.id.button_bar);
            if (barViewStub != null) {
                buttonBar = (LinearLayout) barViewStub.inflate();
            } else {
                buttonBar = (LinearLayout) findViewById(R.id.button_bar_layout);
            }
            // Looked up from this view, not from buttonBar.
            submitButton = (Button) findViewById(R.id.submit);
            if (vcardType == 0) {
                submitButton.setText(R.string.ok);
            } else {
                submitButton.setText(R.string.vcard_type_vcard);
            }
            submitButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Runs before getTitles, getIds and getNames are read, as every submit path in
                    // this class does.
                    ContactCacheManager.getInstance().loadArrays();

                    // In-app mode sends an SMS to all selected numbers and returns the view to
                    // mode 0, which hides the batch button. Otherwise the selection goes back to
                    // the caller.
                    if (asView) {
                        String[] numbers = ContactCacheManager.getInstance()
                                .getTitles();
                        sendToNumbers(numbers);
                        setMode(0);
                    } else {
                        Intent intent = new Intent();
                        if (returnNumbers) {
                            intent.putExtra("numbers", ContactCacheManager
                                    .getInstance().getTitles());
                        } else {
                            intent.putExtra("ids", ContactCacheManager
                                    .getInstance().getIds());
                        }
                        intent.putExtra("names", ContactCacheManager
                                .getInstance().getNames());
                        // 27 marks a submit from this button; the cancel button's alternate path
                        // reports 19.
                        intent.putExtra("vcard_type", 27);
                        Activity ac = (Activity) getContext();
                        ac.setResult(Activity.RESULT_OK, intent);
                        ac.finish();

                        // Runs after finish, so the bar is hidden and the shared selection cleared
                        // for the next time the picker opens.
                        setButtonBarVisible(View.GONE);
                        ContactCacheManager.getInstance().reset();
                    }
                }
            });
            cancelButton = (Button) findViewById(R.id.cancel);
            if (vcardType == 0) {
                cancelButton.setText(R.string.cancel);
            } else {
                cancelButton.setText(R.string.vcard_type_text);
            }

            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With vcardType 0 this is a real cancel. In-app mode only returns to mode 0,
                    // leaving the selection as it is. Otherwise it sets RESULT_CANCELED, hides the
                    // bar, clears the selection and refreshes the page.
                    if (vcardType == 0) {
                        if (asView) {
                            setMode(0);
                        } else {
                            Activity ac = (Activity) getContext();
                            ac.setResult(Activity.RESULT_CANCELED);

                            setButtonBarVisible(View.GONE);
                            ContactCacheManager.getInstance().reset();
                            Bundle arguments = new Bundle();
                            if (contactsPage != null) {
                                contactsPage.setArguments(arguments);
                            }
                        }
                    } else {
                        // handle vcard type
                        ContactCacheManager.getInstance().loadArrays();
                        // Same as the submit button's handler apart from the vcard_type value.
                        if (asView) {
                            String[] numbers = ContactCacheManager.getInstance()
                                    .getTitles();
                            sendToNumbers(numbers);
                            setMode(0);
                        } else {
                            Intent intent = new Intent();
                            if (returnNumbers) {
                                intent.putExtra("numbers", ContactCacheManager
                                        .getInstance().getTitles());
                            } else {
                                intent.putExtra("ids", ContactCacheManager
                                        .getInstance().getIds());
                            }
                            intent.putExtra("names", ContactCacheManager
                                    .getInstance().getNames());
                            intent.putExtra("vcard_type", 19); // as text
                            Activity ac = (Activity) getContext();
                            ac.setResult(Activity.RESULT_OK, intent);
                            ac.finish();

                            setButtonBarVisible(View.GONE);
                            ContactCacheManager.getInstance().reset();
                        }
                    }
                }
            });
        }
    }

    private void setTitle() {
        titleText.setText(R.string.contacts_tab);
    }

    public void gotoContactsTab() {
        // Creates and skins the page only once. The listener and stored arguments are reapplied on
        // each call, and the content frame is refilled with the page's view.
        if (contactsPage == null) {
            contactsPage = new SmsContactsView(getContext(), this);
            contactsPage.loadSkin(false);
        }
        contactsPage.setOnContactsSelectedListener(this);
        contactsPage.setArguments(arguments);

        // Skipped while lazy loading; lazyloadData applies the mode later.
        if (!mLazyLoadData) {
            contactsPage.setMode(mode);
        }
        setContentContainerView(contactsPage.getView());

        // Records tab 0 only when running in-app, not when picking for a caller.
        if (asView) {
            saveLastContactsTab(0);
        }
    }

    /**
     * The parameter is a tab index stored under the given key; commit writes it synchronously.
     */
    private void saveLastContactsTab(int mode) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt("pref_key_last_contacts_tab2", mode).commit();
    }

    /**
     * Joins the numbers, each followed by ';'. For {"123", "456"} the data is "smsto:123;456;",
     * and an empty array gives "smsto:". setPackage limits resolution to activities of this app.
     */
    private void sendToNumbers(String[] numbers) {
        Intent it = new Intent(Intent.ACTION_SENDTO);
        it.setPackage(getContext().getPackageName());

        String strNumbers = "";
        for (int i = 0; i < numbers.length; i++) {
            strNumbers += numbers[i] + ";";
        }
        it.setData(Uri.parse("smsto:" + strNumbers));
        getContext().startActivity(it);
    }

    /**
     * Drops whatever was shown before; the new view fills the frame in both directions.
     */
    private void setContentContainerView(View v) {
        contentContainer.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentContainer.addView(v, params);
    }

    /**
     * This and the other lifecycle forwarders do nothing before gotoContactsTab has created the
     * page.
     */
    public void onStart() {
        if (contactsPage != null) {
            contactsPage.onStart();
        }
    }

    public void onStop() {
        if (contactsPage != null) {
            contactsPage.onStop();
        }
    }

    /**
     * Reapplies mode and bar state when shown, and raises contact loading to one below the calling
     * thread's priority; a caller at Thread.NORM_PRIORITY (5) gives 4. onDismiss lowers it to
     * Thread.MIN_PRIORITY.
     */
    public void onShow() {
        if (contactsPage != null) {
            contactsPage.onShow();
        }
        setMode(mode);
        updateState();
        ContactCacheManager2.getInstance()
                .getContactCache()
                .setLoadPriority(Thread.currentThread().getPriority() - 1);
    }

    /**
     * Passes searchBox, which is null until the search bar has been inflated.
     */
    public void hideSoftInput() {
        AppUtil.hideKeyboard(activity, searchBox);
    }

    public void onDismiss() {
        if (contactsPage != null) {
            contactsPage.onDismiss();
        }
        ContactCacheManager2.getInstance()
                .getContactCache()
                .setLoadPriority(Thread.MIN_PRIORITY);
    }

    public void onDestroy() {
        if (contactsPage != null) {
            contactsPage.onDestroy();
        }
    }

    /**
     * The indicator reappears only while the preference is still true; mode 0 hides both the batch
     * button and the indicator.
     */
    public void setMode(int mode) {
        this.mode = mode;

        if (this.mode != 0) {
            batchButton.setVisibility(View.VISIBLE);
            if (preferences.getBoolean("pref_key_red_indicator_batch",
                    true)) {
                batchRedIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            batchButton.setVisibility(View.GONE);
            batchRedIndicator.setVisibility(View.GONE);
        }

        if (contactsPage != null) {
            contactsPage.setMode(mode);
        }
    }

    // 菜单键
    public void openOrCloseOptionMenu() {
        if (contactsPage != null) {
            contactsPage.openOrCloseOptionMenu();
        }
    }

    /**
     * Checked in order: an open search is closed first. Otherwise the shared selection is cleared
     * before any mode check, and mode-specific exits run. If none applies, the page decides. If
     * the page declines in mode 0, a ContactsListActivity host is finished and the press counts as
     * handled even for other hosts.
     */
    public boolean processBackPressed() {
        boolean handled = false;
        if (searching) {
            setSearchInputActive(false);
            setSearchVisible(false);
            if (contactsPage != null) {
                contactsPage.onSearch("");
            }
            handled = true;
        } else {
            // Runs for every back press outside search, so leaving any mode discards the picks.
            ContactCacheManager.getInstance().reset();
            if (asView && (mode == 1)) {
                setMode(0);
                setButtonBarVisible(View.GONE);
                handled = true;
            } else if (mode == 2) {
                // Uses buttonBar directly; initViews has already inflated it.
                buttonBar.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                // Switching the manager from multi to single consumes the press and returns at
                // once, before the page is consulted.
                if (ContactCacheManager.getInstance().getMode() != 0) {
                    ContactCacheManager.getInstance()
                            .setMode(0);
                    Bundle arguments = new Bundle();
                    if (contactsPage != null) {
                        contactsPage.setArguments(arguments);
                    }
                    handled = true;
                    return handled;
                }
            }
            if (!handled) {
                if (contactsPage != null) {
                    handled = contactsPage.processBackPressed();
                    if (!handled) {
                        // A caller-facing picker hides its bar when the page declines the press.
                        if (!asView) {
                            setButtonBarVisible(View.GONE);
                        }
                        if (mode == 0) {
                            Activity activity = (Activity) getContext();
                            if (activity instanceof ContactsListActivity) {
                                activity.finish();
                            }
                            handled = true;
                        }
                    }
                }
            }

        }
        return handled;
    }

    @Override
    public void onContactsSelectedChanged() {
        if (ContactCacheManager.getInstance().getCount() != 0
                && ContactCacheManager.getInstance().getMode() == 0) {
            submitButton.performClick();
        } else if (ContactCacheManager.getInstance().getCount() == 0) {
            setButtonBarVisible(View.GONE);
        } else if (ContactCacheManager.getInstance().getMode() != 0) {
            setButtonBarVisible(View.VISIBLE);
            int resId = R.string.ok;
            if (vcardType != 0) {
                resId = R.string.vcard_type_vcard;
            }
            submitButton.setText(getTitleWithCount(resId));
        }
    }

    @Override
    public void OnContactsSelected(long contactId, String name, String number) {
        if (searching) {
            hideSoftInput();
        }
        // The entry is added before performClick, so the submit handler sees it when it calls
        // loadArrays.
        if (ContactCacheManager.getInstance().getMode() == 0) {
            ContactCacheManager.getInstance().addEntry(contactId, name, number);
            submitButton.performClick();
        } else {
            ContactCacheManager.getInstance().addEntry(contactId, name, number);
            // In mode 2 the label always uses the ok string, while mode 3 follows vcardType. Other
            // modes add the entry without touching the bar.
            if (mode == 2) {
                setButtonBarVisible(View.VISIBLE);
                submitButton.setText(getTitleWithCount(R.string.ok));
            } else if (mode == 3) {
                setButtonBarVisible(View.VISIBLE);
                int resId = R.string.ok;
                if (vcardType != 0) {
                    resId = R.string.vcard_type_vcard;
                }
                submitButton.setText(getTitleWithCount(resId));
            }
        }
    }

    @Override
    public void OnContactsUnselected(long contactId, String name, String number) {
        // The cache's updateEntry handles the unselect. The label is then recounted, and the bar
        // hides once the count reaches 0.
        ContactCacheManager.getInstance().updateEntry(contactId, name, number);

        // Makes sure submitButton exists before setText; after the first inflation it does
        // nothing.
        initButtonBar();
        int resId = R.string.ok;
        if (vcardType != 0) {
            resId = R.string.vcard_type_vcard;
        }
        submitButton.setText(getTitleWithCount(resId));
        if (ContactCacheManager.getInstance().getCount() == 0) {
            setButtonBarVisible(View.GONE);
        }
    }

    private String getTitleWithCount(int resId) {
        // Appends the shared selection count in parentheses; with 4 entries the result is the
        // resource string followed by "(4)".
        return activity.getString(resId) + "(" + ContactCacheManager.getInstance().getCount() + ")";
    }

    public void setAsView(boolean asView) {
        // Read when the submit, cancel and back handlers run, so it must be set before the user
        // acts.
        this.asView = asView;
    }

    public void setArguments(Bundle arguments) {
        // A null Bundle is ignored entirely.
        if (arguments != null) {
            this.arguments = arguments;
            if (contactsPage != null) {
                contactsPage.setArguments(arguments);
            }
            // A missing single_select_mode key reads as false, so the picker defaults to manager
            // mode 1 (multi-select).
            ContactCacheManager.getInstance().setMode(
                    arguments.getBoolean("single_select_mode") ? 0
                            : 1);
            returnNumbers = arguments.getBoolean("return_numbers", false);

            mLazyLoadData = arguments.getBoolean("lazy_load_data", false);

            vcardType = arguments.getInt("vcard_type", 0);

            if (vcardType == 0) {
                // Safe to dereference because the constructor already inflated the button bar.
                submitButton.setText(R.string.ok);
                cancelButton.setText(R.string.cancel);
            } else {
                submitButton.setText(R.string.vcard_type_vcard);
                cancelButton.setText(R.string.vcard_type_text);
            }

            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.contacts_tab);
            // Must follow the reads above: gotoContactsTab uses the stored arguments and checks
            // mLazyLoadData.
            gotoContactsTab();
            requestFromGoWidget = false;
        }

    }

    public void loadSkin() {
        ThemeManager themeManager = ThemeManager.getInstance();
        // Title-bar elements are skinned only while the title bar is visible, so a hidden title
        // bar keeps its old drawables. The search button is always skinned.
        this.setBackgroundDrawable(themeManager.getDrawable(R.drawable.cooltheme_main_screen_bg));

        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_top_panel));
        }

        contentContainer.setBackgroundDrawable(themeManager
                .getDrawable(R.drawable.cooltheme_inbox_bg_default));

        if (contactsPage != null) {
            contactsPage.loadSkin(false);
        }

        if (titleBar.getVisibility() == View.VISIBLE) {
            titleText.setTextColor(themeManager
                    .getColorStateList(R.color.cooltheme_title_text_color));
        }
        if (backButton.getVisibility() == View.VISIBLE) {
            backButton.setImageDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_top_back_icon));
            backButton.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_icon_background_selector));
        }

        if (titleBar.getVisibility() == View.VISIBLE) {
            batchButton.setImageDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_batch));
            batchButton.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_icon_background_selector));
        }

        Drawable searchDrawable = themeManager
                .getDrawable(R.drawable.cooltheme_conversation_search);
        Drawable buttonBgDrawable = themeManager
                .getDrawable(R.drawable.cooltheme_icon_background_selector);
        searchButton.setImageDrawable(searchDrawable);
        searchButton.setBackgroundDrawable(buttonBgDrawable);

        // The search bar's skin is applied in initSearchBar instead, because it may not exist yet.
        loadButtonBarSkin();
    }

    private void loadButtonBarSkin() {
        ThemeManager themeManager = ThemeManager.getInstance();
        // Skipped until the bar is inflated. The divider is looked up from this view.
        if (buttonBar != null) {
            buttonBar.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.common_bottom_bar_background));
            submitButton.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.common_button_selector));
            cancelButton.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.common_button_selector));
            findViewById(R.id.divider).setBackgroundDrawable(
                    themeManager.getDrawable(R.drawable.common_bottom_divider_bg));
        }
    }

    private void loadSearchBarSkin() {
        ThemeManager themeManager = ThemeManager.getInstance();
        if (topSearchView != null) {
            topSearchView.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_top_panel));
            // A local lookup of the search bar's own back button; it shadows the title-bar field
            // of the same name.
            ImageButton backButton = (ImageButton) topSearchView
                    .findViewById(R.id.search_back);
            backButton.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_icon_background_selector));
            backButton.setImageDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_top_back_icon));
            searchBox.setBackgroundDrawable(themeManager
                    .getDrawable(R.drawable.cooltheme_conversation_search_edit_bg));
            ColorStateList textCsl = themeManager
                    .getColorStateList(R.color.cooltheme_conv_search_text_color);
            ColorStateList hintCsl = themeManager
                    .getColorStateList(R.color.cooltheme_conv_search_hint_text_color);
            searchBox.setTextColor(textCsl);
            searchBox.setHintTextColor(hintCsl);

            Drawable delDrawable = themeManager
                    .getDrawable(R.drawable.cooltheme_cancel_icon);
            // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
            // minimum size first; a null drawable is passed through as is.
            if (delDrawable != null) {
                delDrawable.setBounds(0, 0, delDrawable.getMinimumWidth(),
                        delDrawable.getMinimumHeight());
            }
            searchBox.setCompoundDrawables(null, null, delDrawable, null);
            searchBox.setDelIcon(delDrawable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only when the page exists; otherwise the result is dropped.
        if (contactsPage != null) {
            contactsPage.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean ismRequestFromGoWidget() {
        return requestFromGoWidget;
    }

    public void setmRequestFromGoWidget(boolean requestFromGoWidget) {
        this.requestFromGoWidget = requestFromGoWidget;
    }

    public void lazyloadData() {
        // Applies the deferred mode once; clearing the flag makes later calls no-ops.
        if (mLazyLoadData) {
            contactsPage.setMode(mode);
            mLazyLoadData = false;
        }
    }

    public void stopShow() {
        contactsPage.stopShow();
    }

    public void uploadShow() {
        // Also shows the batch button whatever the current mode is, with the indicator only while
        // the preference is still true.
        contactsPage.uploadShow();
        batchButton.setVisibility(View.VISIBLE);
        if (preferences.getBoolean("pref_key_red_indicator_batch",
                true)) {
            batchRedIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setChildrenDrawnWithCacheEnabled(boolean enabled) {
        // Recorded before delegating, so buildChildrenDrawingCache can tell whether caching is
        // already enabled.
        childrenDrawnWithCache = enabled;
        super.setChildrenDrawnWithCacheEnabled(enabled);
    }

    public void buildChildrenDrawingCache() {
        if (!childrenDrawnWithCache) {
            setChildrenDrawnWithCacheEnabled(true);
        }
        // Builds the cache only once until destroyChildrenDrawingCache clears the flag.
        if (!drawingCacheBuilt) {
            DrawingCacheHelper.buildDrawingCache(this);
            drawingCacheBuilt = true;
        }
    }

    @Override
    public void destroyChildrenDrawingCache() {
        drawingCacheBuilt = false;
        DrawingCacheHelper.destroyDrawingCache(this);
    }

    public void clearResources() {
        // Drops this view's and its containers' backgrounds; only an SmsContactsView page is asked
        // to release its own resources.
        setBackgroundDrawable(null);
        if (titleBar != null) {
            titleBar.setBackgroundDrawable(null);
        }
        if (contentContainer != null) {
            contentContainer.setBackgroundDrawable(null);
        }
        if (contactsPage != null && contactsPage instanceof SmsContactsView) {
            ((SmsContactsView) contactsPage).clearResources();
        }
    }
}
