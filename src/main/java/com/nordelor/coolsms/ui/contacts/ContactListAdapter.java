/*
 * Backs a pinned-header contact list with one adapter that puts group rows, search-result rows and
 * phone/contact pairs into a single run of list positions, and maps those positions back to
 * contact indexes through a section index built from each contact's canonical pinyin. setContacts
 * rebuilds that index. getCount, getItem and getItemViewType pick the row kind from mode and
 * searchMode, and getView binds a group row or a contact row. Contact row holders become Recipient
 * listeners when bound and stay in viewHolders until unregisterViewHolders detaches them. In mode
 * 2 the check state comes from ContactCacheManager and the "cache1" SelectionManager.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactCacheManager2;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows run in this order: group rows (modes 0 and 2, never in search mode), then search results
 * (in search mode and in modes 0 and 2), then contacts. Contacts get
 * alphabetical section headers taken from the first letter of their canonical pinyin.
 */
public class ContactListAdapter extends BaseAdapter implements SectionIndexer, PinnedHeaderListView.ListHeaderAdapter {

    private Context context;

	/**
	 * Set by setTextColors. The style methods give headerTextColor to group and contact names and
	 * nameTextColor to the inline header text; a null color leaves the view's own color in place.
	 */
	private ColorStateList headerTextColor;
	private ColorStateList secondaryTextColor;
	private ColorStateList nameTextColor;
	private Drawable headerBackground;
	/**
	 * Reloaded from the theme on each contact bind, so a theme change reaches the next bound row.
	 */
	private Drawable defaultAvatar;

    /**
     * PhoneContactPair items in display order. Sections are built from runs of the same first
     * pinyin letter, so a letter appears as one section only if its contacts sit next to each
     * other.
     */
    private List contacts;
    /**
     * Every contact holder ever inflated, kept so unregisterViewHolders can detach them from
     * Recipient.
     */
    private ArrayList<ContactViewHolder> viewHolders;
    /**
     * Null until setMode calls initGroups; while null, getGroupCount is 0 and no group row exists.
     */
    private List groupItems;
	/**
	 * When true, setContacts rebuilds the section index for each new list.
	 */
	private boolean indexed = true;
    /**
     * Null before the first setContacts or after a failed build; the section methods then return
     * null or -1 and no headers show.
     */
    private SectionIndexHelper indexer;
    // Modes 0 and 2 show the group rows; mode 2 also shows the selection checkbox.
    private int mode = 0;

	private ThemeManager themeManager;
	
	/**
	 * When non-null, applied only to the checkbox of a newly inflated contact row; recycled rows
	 * keep the params they already have.
	 */
	private ViewGroup.LayoutParams checkBoxParams;
	/**
	 * Only read in mode 2, where it hides the checkbox.
	 */
	private boolean checkboxHidden = false;
	/**
	 * Hides group rows and inline headers, and turns off the pinned header.
	 */
	private boolean searchMode = false;
	/**
	 * In mode 2, flips the check state that bindContact reads from the caches.
	 */
	private boolean invertChecked = false;
	
    /**
     * The search results or matches.
     */
    private List searchResults;

    /**
     * The group list stays null here, so the first setMode is what adds the group row.
     */
    public ContactListAdapter(Context _context) {
    	this.viewHolders = new ArrayList<ContactViewHolder>(10);
    	this.context = _context;
    	themeManager = ThemeManager.getInstance();
    }

    /**
     * Replaces any previous group rows with exactly one row of type 0, so getGroupView draws it
     * with the theme's group icon.
     */
    private void initGroups() {
    	groupItems = new ArrayList();
    	GroupItem item;
    	
    	item = new GroupItem();
        int type = 0;
        item.setName(context.getResources().getString(R.string.group));
        item.setType(type);
        groupItems.add(item);
    }

	/**
	 * The index is rebuilt before the notify so that the rows redrawn next compute their section
	 * headers against the new list.
	 */
	public void setContacts(List<PhoneContactPair> contacts) {
		this.contacts = contacts;
		if (indexed) {
			rebuildIndex();
		}
		notifyDataSetChanged();
	}

    /**
     * The section index is left alone because it counts contacts only; the search rows only move
     * the offset that getSectionOffset subtracts.
     */
    public void setSearchResults(List<PhoneContactPair> results) {
        searchResults = results;
        notifyDataSetChanged();
    }
    
    /**
     * There is no notify here. An already styled contact row picks up new colors only once
     * ThemeManager's version differs from the one stored in its holder.
     */
    public void setTextColors(ColorStateList headerColor, ColorStateList partitionColor, ColorStateList coloredNameColor) {
    	headerTextColor = headerColor;
        secondaryTextColor = partitionColor;
        nameTextColor = coloredNameColor;
    }

    public void setHeaderBackground(Drawable background) {
        headerBackground = background;
    }

    /**
     * Only the first contact of a section shows its inline header. Group and search-result rows
     * come off first because the index counts contacts only; with 1 group row, list position 5 is
     * contact 4.
     */
    private void bindSectionHeader(ContactViewHolder viewHolder, int position) {
        // In other modes the position is used as is.
        if(mode == 0 || mode == 2) position = position - getSectionOffset();
        final int section = getSectionForPosition(position);
        if (section != -1 && getPositionForSection(section) == position) {
            String title = (String) getSections()[section];
            setHeaderText(viewHolder, title);
        } else setHeaderText(viewHolder, null);
    }

    private void setHeaderText(ContactViewHolder viewHolder, String title) {
        // In search mode the title is still stored but the header stays hidden.
        if (title == null || searchMode) {
            viewHolder.headerText.setText(title);
            viewHolder.headerText.setVisibility(View.GONE);
        } else {
            viewHolder.headerText.setText(title);
            viewHolder.headerText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getHeaderState(final int position) {
        // Returns -1 with no index, in search mode or at the top row, and 1 for group and search
        // rows. A contact row gets 2 when it is the last row before the next section starts and 1
        // otherwise.
        if (indexer == null || searchMode || position == 0) return -1;

        if (position < getGroupCount() + getSearchCount()) return 1;
        int topPosition = position - (getGroupCount() + getSearchCount());

        int section = getSectionForPosition(topPosition);
        // A -1 here means no following section, so a row in the last section always gets 1.
        int nextSectionPosition = getPositionForSection(section + 1);
        
        boolean ret = nextSectionPosition != -1 && topPosition == nextSectionPosition- 1;
        return ret ? 2 : 1;
    }

    @Override
    public void configureHeader(View header, int position) {
        // The header view is reused, so its text view is looked up once and cached in its tag.
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) header.getTag();
        if (headerViewHolder == null) {
            headerViewHolder = new HeaderViewHolder();
            headerViewHolder.headerText = (TextView) header.findViewById(R.id.header_text);
            header.setTag(headerViewHolder);
        }
        TextView textView = headerViewHolder.headerText;
    	// Contact rows take their section title, and the search rows after the group rows take
    	// the invite title. A contact row with no section leaves the header's previous text and
    	// visibility in place.
    	if(position >= getGroupCount() + getSearchCount()){
    		int top = position - (getGroupCount() + getSearchCount());
	        final int section = getSectionForPosition(top);
	        if (section != -1) {
	            String title = (String) getSections()[section];
	            textView.setText(title);
	            textView.setVisibility(View.VISIBLE);
	        }
    	} else if(position >= getGroupCount()){
    		textView.setText(context.getString(R.string.freemsg_invite_listtitle));
        	textView.setVisibility(View.VISIBLE);
        } else {
        	textView.setVisibility(View.GONE);
        }
    }

    /**
     * These three delegate to the index and return null or -1 when it is missing.
     */
    public Object[] getSections() {
        return this.indexer != null ? this.indexer.getSections() : null;
    }

    public int getPositionForSection(int section) {
        return this.indexer != null ? this.indexer.getPositionForSection(section) : -1;
    }

    public int getSectionForPosition(int position) {
        return this.indexer != null ? this.indexer.getSectionForPosition(position) : -1;
    }

    /**
     * In search mode the count is search results plus contacts; in modes 0 and 2 it also adds the
     * group rows; other modes count contacts only. With 1 group, 2 results and 10 contacts in mode
     * 0 the count is 13.
     */
    public int getCount() {
        int count = 0;
        if (searchMode) {
        	count = count + getSearchCount();
        } else {
        	if (mode == 0 || mode == 2) {
        		count = count + getGroupCount() + getSearchCount();
	        }
        }
        count += getContactCount();
        return count;
    }
    
    /**
     * With 1 group row and 2 search results in mode 0, position 0 is the group, 1 and 2 are
     * results 0 and 1, and position 3 is contact 0.
     */
    public Object getItem(int position) {
        Object item = null;

        if (searchMode) {
            if (position < getSearchCount()) {
                item = searchResults.get(position);
            } else {
                position -= getSearchCount();
                item = contacts.get(position);
            }
        } else {
        	if (mode == 0 || mode == 2) {
        		if(position< getGroupCount()){
        			item = groupItems.get(position);
        		} else if (position < getSectionOffset()) {
        			item = searchResults.get(position - getGroupCount());
        		} else {
        			position = position - getSectionOffset();
        			item = contacts.get(position);
        		}
        	}
        }
        return item;
    }

    /**
     * In search mode this returns 0 even when groups exist, which drops the group rows from every
     * offset computed from it.
     */
    public int getGroupCount() {
        int size = 0;
        
        if (groupItems != null) {
            size += groupItems.size();
        }
        
        if (searchMode) {
        	size = 0;
        }
        return size;
    }
    
    public int getSearchCount() {
        int size = 0;
        if (searchResults != null) size += searchResults.size();
        return size;    	
    }
    
    public int getContactCount() {
        int size = 0;
        
        if (contacts != null)
            size += contacts.size();
        return size;
    }

    /**
     * Type 0 is a group row; search results and contacts both use type 1 because both are
     * PhoneContactPair items.
     */
    public int getItemViewType(int position) {
        int viewType = -1;
        if (searchMode) {
            viewType = 1;
        } else {
        	if (mode == 0 || mode == 2) {
        		if(position< getGroupCount()){
        			viewType = 0;
        		} else {
        			viewType = 1;
        		}
        	}
        }
        return viewType;
    }

    public int getViewTypeCount() {
        int count = 2;
        if (searchMode) count = 1;
        return count;
    }

    /**
     * The id is the row's position, so ids shift whenever rows are added or removed above it.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
        switch (getItemViewType(position)) {
	        case 0:
	            view = getGroupView(position, convertView, parent);
	            break;
	        case 1:
	        	view = getContactView(position, convertView, parent);
	            break;
        }
        return view;
    }


    /**
     * The holder is cached in the view's tag, so the child views are looked up once per inflated
     * row. Type 1 shows the dialer logo and any other type shows the theme's group icon.
     */
    private View getGroupView(int position, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (convertView == null) {
        	groupViewHolder = new GroupViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent,false);
                groupViewHolder.headerText = (TextView) convertView.findViewById(R.id.header_txt);
                groupViewHolder.indicator = (ImageView) convertView.findViewById(R.id.groupIndicator);
                groupViewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                groupViewHolder.headerLine = convertView.findViewById(R.id.headerLine);
                convertView.setTag(groupViewHolder);
        } else groupViewHolder = (GroupViewHolder) convertView.getTag();
        // Group rows are restyled on every bind, unlike contact rows, which check the theme
        // version first.
        styleGroupView(convertView);
        // The header line of a group row is always hidden.
        groupViewHolder.headerLine.setVisibility(View.GONE);
            GroupItem group = (GroupItem) getItem(position);
            int type = group.getType();
            if (type == 1) groupViewHolder.indicator.setImageDrawable(context.getResources().getDrawable(R.drawable.cool_dialer_logo));
            else groupViewHolder.indicator.setImageDrawable(themeManager.getDrawable(R.drawable.cooltheme_group));
        groupViewHolder.groupName.setText(group.getName());
        return convertView;
    }
    
    private View getContactView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder contactViewHolder;
        if (convertView == null) {
	        contactViewHolder = new ContactViewHolder();
	            convertView = LayoutInflater.from(context)
	            .inflate(R.layout.contact_list_number_item, parent,false);

	            contactViewHolder.headerText = (TextView) convertView.findViewById(R.id.headerText);
	            contactViewHolder.content = (RelativeLayout) convertView.findViewById(R.id.content);
	            contactViewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
        		contactViewHolder.labelView = (TextView) convertView.findViewById(R.id.label);
                contactViewHolder.numberView = (TextView) convertView.findViewById(R.id.number);
	            contactViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
	            contactViewHolder.avatar = (QuickContactBadge) convertView.findViewById(R.id.avatar);
	            // A new holder starts at version 0, so styleContactView styles it on first bind
	            // unless ThemeManager's version is itself 0.
	            contactViewHolder.themeVersion = 0;
	            contactViewHolder.context = context;
	            
		        if(checkBoxParams != null)
		        	contactViewHolder.checkBox.setLayoutParams(checkBoxParams);

	            // Only newly inflated holders are added here; a recycled holder is not added a
	            // second time.
	            viewHolders.add(contactViewHolder);
	            convertView.setTag(contactViewHolder);
        } else contactViewHolder = (ContactViewHolder) convertView.getTag();
		styleContactView(convertView);
		bindContact(position, contactViewHolder);

        bindSectionHeader(contactViewHolder, position);
        return convertView;
    }

    /**
     * Removes each kept holder as a Recipient listener and forgets them all. Holders bound again
     * later register themselves again in bindContact.
     */
    public void unregisterViewHolders() {
    	if(viewHolders == null || viewHolders.size() == 0) return;
    	for (Recipient.ContactListener rel : viewHolders) {
    		Recipient.removeListener(rel);
    	}
    	viewHolders.clear();
    }
    
    private void bindContact(int position, ContactViewHolder contactViewHolder) {
    	// The holder is registered on every bind, so its onUpdate can refresh the avatar for
    	// whichever contact the row shows now.
    	Recipient.addListener(contactViewHolder);
        PhoneContactPair item = (PhoneContactPair) getItem(position);
        contactViewHolder.contactItem = item;
        ContactDataItem contact = item.contact;
        contactViewHolder.nameView.setText(contact.getName());
        ContactDataItem.PhoneNumber phoneNumber = item.phone;
        // The number line appears only when the name is on more than one number. It reads as the type
        // label, two spaces, then the number, e.g. "Mobile:  5551234".
        if (ContactCacheManager2.getInstance().getContactCache().isNameDuplicated(contact.getName())) {
        	// Android maps the phone type to a string resource for its label, such as the one for
        	// mobile.
        	int typeResource = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneNumber.type);
            String number = context.getResources().getString(typeResource);
            StringBuilder phone = new StringBuilder(number).append(":  ").append(
            		phoneNumber.number);
            contactViewHolder.numberView.setVisibility(View.VISIBLE);
            contactViewHolder.numberView.setText(phone.toString());
        } else {
        	contactViewHolder.numberView.setVisibility(View.GONE);
        }

        defaultAvatar = themeManager.getDrawable(R.drawable.cooltheme_default_head);
     	
		// With no recipient for the number, the default avatar is shown.
		Recipient recipient = Recipient.getRecipient(phoneNumber.number, false);
		if (recipient != null) {
			contactViewHolder.avatar.setImageDrawable(recipient.getAvatar(context, defaultAvatar));
		} else {
			contactViewHolder.avatar.setImageDrawable(defaultAvatar);
		}

        // Mode 0 never shows the checkbox. Mode 2 shows it unless checkboxHidden is set. All other
        // modes hide it.
        if (mode == 0) contactViewHolder.checkBox.setVisibility(View.GONE);
        else if (mode == 2) {
        	if(checkboxHidden) contactViewHolder.checkBox.setVisibility(View.GONE);
        	else contactViewHolder.checkBox.setVisibility(View.VISIBLE);
        	
        	// Numbers the caller already holds (its "cache1" selection) show checked too.
        	boolean selected = ContactCacheManager.getInstance().containsEntry(-1L, phoneNumber.number)
        			|| SelectionManager.getInstance("cache1").contains(-1L, phoneNumber.number);
        	// With inversion on, a number found in either cache shows unchecked and any other
        	// number shows checked.
        	if(invertChecked){
        		if(selected) selected = false;
        		else selected = true;
        	}
        	contactViewHolder.checkBox.setChecked(selected);
        } else {
        	contactViewHolder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Also serves as a Recipient listener. contactItem holds the pair last bound to the row, so
     * updates are checked against the number the row shows now.
     */
    private static class ContactViewHolder implements Recipient.ContactListener {
        public TextView headerText;
        public RelativeLayout content;
        public TextView nameView;
        public TextView labelView;
        public TextView numberView;
        public CheckBox checkBox;
        public QuickContactBadge avatar;
        public int themeVersion;
        public Context context;
        public PhoneContactPair contactItem;
        
        /**
         * Created together with the holder during getView, so work posted from onUpdate runs on
         * that thread's looper.
         */
        private Handler handler = new Handler();
		@Override
		public void onUpdate(final Recipient recip) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshAvatar(recip);
				}
			});
		}
		/**
		 * A recycled row now showing another number ignores updates for the recipient it showed
		 * before, because the lookup uses contactItem's current number.
		 */
		public void refreshAvatar(Recipient recip) {
			Recipient recipient = Recipient.getRecipient(contactItem.phone.number, false);
			if (recipient != null && recipient.equals(recip)) {
				Drawable temp = ThemeManager.getInstance().getDrawable(R.drawable.cooltheme_default_head);
		    	if (recipient != null) {
		        	avatar.setImageDrawable(recipient.getAvatar(context, temp));
		    	}
			}
		}
    }
    

    private static final class HeaderViewHolder {
        public TextView headerText;
    }
    
    private static class GroupViewHolder {
        public TextView headerText;
        public TextView groupName;
        public ImageView indicator;
        public View headerLine;
    }

	/**
	 * Type 1 draws the dialer logo; any other type draws the theme's group icon.
	 */
	public class GroupItem{
		private String name;
        private int type;

		public int getType() { return type;	}

		public void setType(int type) { this.type = type; }

	    public String getName() { return name;	}

	    public void setName(String name) { this.name = name; }
    }
    
    /**
     * Colors and the header background are applied only when they are set; the row background
     * selector comes from the current theme.
     */
    private void styleGroupView(View view) {
	    GroupViewHolder vh = (GroupViewHolder) view.getTag();
	    TextView headerTextView = vh.headerText;
	    if(headerTextView != null) {
	    	if(nameTextColor != null) headerTextView.setTextColor(nameTextColor);
	    	if(headerBackground != null) headerTextView.setBackgroundDrawable(headerBackground);
	    }
	    TextView groupName = vh.groupName;
	    if(groupName != null && headerTextColor != null) {
	    	groupName.setTextColor(headerTextColor);
	    }
        Drawable bgsel = themeManager.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go);
        view.setBackgroundDrawable(bgsel);		
    }
    
    /**
     * The holder keeps the theme version it was last styled with, and restyling is skipped while
     * that version matches ThemeManager's.
     */
    private void styleContactView(View view) {
    	ContactViewHolder vh = (ContactViewHolder) view.getTag();
    	if(vh.themeVersion != themeManager.getVersion()) {
    		vh.themeVersion = themeManager.getVersion();
	    	TextView headerTextView = vh.headerText;
		    if(headerTextView != null) {
		    	if(nameTextColor != null) headerTextView.setTextColor(nameTextColor);
		    	if(headerBackground != null) headerTextView.setBackgroundDrawable(headerBackground);
		    }
		    TextView nameView =vh.nameView;
		    if(nameView != null && headerTextColor != null) {
		    	nameView.setTextColor(headerTextColor);	
		    }
		    TextView numberView = vh.numberView;
		    if(numberView != null && secondaryTextColor != null) {
		    	numberView.setTextColor(secondaryTextColor);	
		    }
		    TextView labelView = vh.labelView;
		    if(labelView != null && secondaryTextColor != null) {
		    	labelView.setTextColor(secondaryTextColor);
		    	// The label gets a fixed width, the value getMaxLabelLength computes for the ":  "
		    	// separator.
		    	int maxWidth = ContactDataItem.PhoneNumber.getMaxLabelLength(context, ":  ", labelView);
		    	labelView.setWidth(maxWidth);
		    }
		    
	        vh.checkBox.setButtonDrawable(context.getResources().getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
            Drawable bgsel = themeManager.getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go);
            view.setBackgroundDrawable(bgsel);
    	}
    }
    
    /**
     * Each call rebuilds the single group row and invalidates the list so that every row is
     * rebuilt.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetInvalidated();
        initGroups();
    }
    
    public void setCheckboxHidden(boolean checkboxHidden) {
    	this.checkboxHidden = checkboxHidden;
    	notifyDataSetChanged();
    }
    
    public void setSearchMode(boolean searchMode) {
    	this.searchMode = searchMode;
    	notifyDataSetChanged();
    }
    
    /**
     * Any exception, such as the one substring throws on an empty pinyin string or a null contact
     * list, leaves indexer null, which turns off headers and section lookup.
     */
    private void rebuildIndex() {
    	try {
        	String[] sections = buildSectionLabels(contacts);
            int[] counts = buildSectionCounts(contacts);
            this.indexer = new SectionIndexHelper(sections, counts);
		} catch (Exception e) {
			e.printStackTrace();
			indexer = null;
		}
    }

    /**
     * Adds a label each time the upper-cased first pinyin letter changes. Pinyin "an", "bo",
     * "bai", "chen" gives A, B, C.
     */
    private String[] buildSectionLabels(List contacts) {
        ArrayList<String> tentativeSectionList = new ArrayList<String>();
        String sectionValue = null;
        for (Object contact1 : contacts) {
            String currentValue = ((PhoneContactPair) contact1).contact.getCanonicalPinyin().substring(0, 1).toUpperCase();
            if (!currentValue.equalsIgnoreCase(sectionValue)) {
                tentativeSectionList.add(currentValue);
            }
            sectionValue = currentValue;
        }
        
        String[] sectionList = new String[tentativeSectionList.size()];
        tentativeSectionList.toArray(sectionList);
        return sectionList;
    }
    
    /**
     * Counts each run of the same first letter, matching buildSectionLabels. For "an", "bo",
     * "bai", "chen": A counts 1; "bo" differs, so 1 is stored and the count restarts at 1; "bai"
     * makes 2; "chen" stores 2 and restarts at 1; the end stores 1, giving [1, 2, 1]. An empty
     * list gives an empty array.
     */
    private int[] buildSectionCounts(List contacts) {
        ArrayList<Integer> tentativeCountList = new ArrayList<Integer>();
        int tentativeCount = 0;
        String currentValue;
        String sectionValue = null;
        for (int index = 0; index < contacts.size(); index++) {
            PhoneContactPair l = (PhoneContactPair) contacts.get(index);
            currentValue = l.contact.getCanonicalPinyin().substring(0, 1).toUpperCase();
            // For the first contact the letter is compared with itself, so it starts the first
            // count rather than storing an empty count of 0.
            if (!currentValue.equalsIgnoreCase(sectionValue == null ? currentValue : sectionValue)) {
                tentativeCountList.add(tentativeCount);
                tentativeCount = 1;
            } else tentativeCount++;
            sectionValue = currentValue;
        }
        if (tentativeCount != 0) tentativeCountList.add(tentativeCount);
        int[] countList = new int[tentativeCountList.size()];
        for (int index = 0; index < countList.length; index++) {
        	countList[index] = tentativeCountList.get(index);
        }
        return countList;
    }

	/**
	 * Returns -1 when there is no index; otherwise returns what the index's positionOf gives for
	 * the label.
	 */
	public int getSectionForLabel(String label) {
		if (indexer == null) return -1;
        return indexer.positionOf(label);
	}
	

	/**
	 * The check boxes show the selection of the cache mode in force as it is (ContactCacheManager
	 * picks the cache), in either mode: a tapped contact shows checked.
	 */
	public void setPrimaryMode(boolean primary) {
		invertChecked = false;
	}

	/** Rows before the first contact row: the search and group rows. */
	public int getSectionOffset() {
		return getGroupCount() + getSearchCount();
	}
}
