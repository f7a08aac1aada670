/*
 * Lists the keywords used to intercept SMS, with an add button that opens an input dialog and
 * per-row remove buttons. Adding and removing go through SmsInterceptionManager; the list itself
 * changes only in initList and in the registered KeywordListener, which reloads items from the
 * manager. The listener is set in onCreate and cleared in onDestroy. The empty view is updated by
 * initList and by the keyword reload.
 */
package com.nordelor.coolsms.ui.security;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.coolsmscom.BasicListActivity;
import com.nordelor.coolsms.privacy.FilterKeyword;
import com.nordelor.coolsms.smsinterception.SmsInterceptionManager;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.ui.theme.ThemeManager;
import com.nordelor.coolsms.ui.uiutil.DialogUtil;

import java.util.ArrayList;

public class KeywordNumberPreActivity extends BasicListActivity {

    private View emptyView;
    private TextView titleView;
    private ImageView addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.keyword_number_pre);

        // Looks up the title and add-button views and themes the add button. It must run before
        // initAddListener and initTitle, which use those fields.
        onPauseGuard();
        // initEmptyView must come before initList, because initList sets the empty view's
        // visibility.
        initEmptyView();
        initList();
        initAddListener();
        initTitle();

        SmsInterceptionManager.getInstance().setKeywordListener(new SmsInterceptionManager.KeywordListener() {
            @Override
            public void onKeywordChanged(int subject) {
                // Subject 0 reloads the intercepted messages and subject 1 reloads the keywords;
                // any other subject is ignored.
                switch(subject) {
                    case 0:
                        ((StringKeywordAdapter)getListAdapter())
                                .setItems((ArrayList<String>)SmsInterceptionManager.getInstance().getInterceptedSms());
                        break;

                    case 1:
                        ((FilterKeywordAdapter)getListAdapter())
                                .setItems(toFilterKeywords((ArrayList<String>)SmsInterceptionManager.getInstance().getKeywords()));
                        // Worked example: removing the last keyword gives a count of 0, so the
                        // empty view becomes visible.
                        emptyView.setVisibility(getListAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void onPauseGuard() {
        this.titleView = (TextView)findViewById(R.id.top_panel_title_name);
        this.addButton = (ImageView)findViewById(R.id.add_button);
        this.addButton.setBackgroundResource(R.drawable.cooltheme_icon_background_selector);
        this.addButton.setImageDrawable(ThemeManager.getInstance()
                .getDrawable(R.drawable.cooltheme_intercept_addkeyword_normal));
    }

    private void initEmptyView() {
        this.emptyView = findViewById(R.id.empty_view);
        this.emptyView.setVisibility(View.GONE);
    }

    /**
     * Wraps each string in a FilterKeyword with second argument 1. Order is kept, and an empty
     * input gives an empty list.
     */
    private ArrayList<FilterKeyword> toFilterKeywords(ArrayList<String> keywords) {
        ArrayList<FilterKeyword> filterKeywords = new ArrayList<FilterKeyword>();
        for (String keyword : keywords) {
            filterKeywords.add(new FilterKeyword(keyword, 1));
        }

        return filterKeywords;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the listener so the manager stops calling back into this activity's adapter after
        // it is destroyed.
        SmsInterceptionManager.getInstance().clearKeywordListener();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        this.titleView.setText(getString(R.string.keyword_list));
    }

    private void initList() {
        // Uses the same conversion as the subject-1 callback, so both paths give the adapter
        // FilterKeyword items.
        ArrayList<FilterKeyword> keywords = toFilterKeywords((ArrayList<String>)SmsInterceptionManager.getInstance().getKeywords());
        if(keywords.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
        setListAdapter(new FilterKeywordAdapter(this, keywords));
    }

    private void initAddListener() {
        this.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.showEditDialog(KeywordNumberPreActivity.this,
                        getString(R.string.key_word),
                        getString(R.string.keyword_input_tip),
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog passed back is treated as the CustomAlertDialog built
                                // by DialogUtil, which holds the mid_editbox input.
                                CustomAlertDialog alertDialog = (CustomAlertDialog)dialog;
                                EditText editItem = (EditText)alertDialog
                                        .findViewById(R.id.mid_editbox);
                                String nmb = editItem.getText().toString();
                                // Empty text shows a message and adds nothing. The text is not
                                // trimmed, so an entry of only spaces passes this check.
                                if (nmb.length() == 0) {
                                    DialogUtil.showMessage(KeywordNumberPreActivity.this, R.string.null_key_word_tip);
                                } else {
                                	// Only asks the manager to add; the list on screen changes
                                	// only through the keyword listener.
                                	SmsInterceptionManager.getInstance().addKeyword(nmb);
                                }
                            }
                        });
            }

        });
    }

    /**
     * Adapter over FilterKeyword items. setItems replaces the whole list and notifies the view so
     * the rows are redrawn.
     */
    private class FilterKeywordAdapter extends BaseAdapter {
        private ArrayList<FilterKeyword> items;
        private LayoutInflater inflater;

        public FilterKeywordAdapter(Context c, ArrayList<FilterKeyword> items) {
            this.items = items;
            inflater = LayoutInflater.from(c);
        }

        public void setItems(ArrayList<FilterKeyword> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {  // if it's not recycled, initialize some attributes
                view = inflater.inflate(R.layout.keyword_number_pre_item, parent, false);
            }
            FilterListItem item = (FilterListItem) view;
            FilterKeyword filterKeyword = (FilterKeyword)getItem(position);
            // Rows are numbered from 1, so position 0 shows "1.".
            item.bindView(String.valueOf(position + 1) + ".", filterKeyword.getKeyword());
            return view;
        }
    }

    /**
     * Same row binding as FilterKeywordAdapter, but over plain strings.
     */
    private class StringKeywordAdapter extends BaseAdapter {
        private ArrayList<String> items;
        private LayoutInflater inflater;

        public void setItems(ArrayList<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {  // if it's not recycled, initialize some attributes
                view = inflater.inflate(R.layout.keyword_number_pre_item, parent, false);
            }
            FilterListItem item = (FilterListItem) view;
            String keyword = (String)getItem(position);
            item.bindView(String.valueOf(position + 1) + ".", keyword);
            return view;
        }
    }
}
