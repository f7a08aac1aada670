/*
 * Binds a list of ContactDataItem objects to contact rows and groups them into alphabetical
 * sections by the upper-cased first letter of each contact's canonical pinyin. setContacts stores
 * the list, rebuilds a SectionIndexHelper from two parallel arrays (section labels and section
 * sizes), and refreshes the list. getView then inflates or recycles a row, fills it through
 * bindContact and restyles it through applyTheme. The same section index answers SectionIndexer
 * queries and the getHeaderState/configureHeader calls that PinnedHeaderListView makes to pin and
 * push its floating header. Where checkMode shows a check box, its state comes from
 * ContactCacheManager or from a SelectionManager.
 */
package com.nordelor.coolsms.ui.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import android.widget.QuickContactBadge;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.contact.ContactCacheManager;
import com.nordelor.coolsms.contact.ContactDataItem;
import com.nordelor.coolsms.data.Recipient;
import com.nordelor.coolsms.ui.theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer,
        PinnedHeaderListView.ListHeaderAdapter {

    private Context context;
    /**
     * Expected to hold ContactDataItem objects already ordered by section; a null list counts as
     * empty in getCount.
     */
    private List contacts;
    private ThemeManager theme;
    /**
     * Null when no list has been indexed or indexing threw; the section methods then answer -1 or
     * null.
     */
    private SectionIndexHelper sectionIndex;
    private boolean sectionsEnabled = true;
    private ColorStateList nameColors;
    private boolean checkboxHidden = false;
    private Drawable headerBackground;
    /**
     * 0 and 2 hide the check box, 3 reads ContactCacheManager, and any other value reads the
     * SelectionManager for cacheKey.
     */
    private int checkMode = 0;
    /**
     * Key passed to SelectionManager.getInstance when checkMode is not 0, 2 or 3.
     */
    private String cacheKey = "cache2";
    /**
     * When true, each check box shows the opposite of the stored selection.
     */
    private boolean inverted = false;

    /**
     * Caches the label of the separate pinned header view in that view's tag, kept apart from the
     * ContactHolder used by rows.
     */
    private static final class HeaderHolder {
        public TextView label;
    }

    @Override
    public Object getItem(int position) {
        return getContactItem(position);
    }

    public ContactsAdapter(Context context) {
        super();
        this.context = context;
        theme = ThemeManager.getInstance();
    }

    /**
     * Sections are rebuilt before notifyDataSetChanged so that rows bound by the refresh already
     * see the new index.
     */
    public void setContacts(List contacts) {
        this.contacts = contacts;
        if (sectionsEnabled) {
            buildSections();
        }
        notifyDataSetChanged();
    }

    public void setNameColors(ColorStateList colors,
                              ColorStateList unknownColors) {
        nameColors = colors;
    }

    /**
     * Shows the in-row header label only on the first row of a section. Example: with section A
     * starting at 0 and section B starting at 1 and holding two contacts, position 1 maps to
     * section 1, whose start is 1, so the row shows B. Position 2 also maps to B, but B's start is
     * not 2, so its label is hidden.
     */
    private void configureSection(View headerView, int position) {
        int section = getSectionForPosition(position);
        if (getPositionForSection(section) == position) {
            setHeaderText(headerView, (String) getSections()[section]);
        } else {
            setHeaderText(headerView, null);
        }
    }

    private void setHeaderText(View headerView, String s) {
        ContactHolder holder = (ContactHolder) headerView.getTag();
        TextView label = holder.headerText;
        if (s != null) {
            label.setText(s);
            label.setVisibility(View.VISIBLE);
        } else {
            label.setText(s);
            label.setVisibility(View.GONE);
        }
    }

    /**
     * With sections starting at 0 and 3, position 2 gives 2 and positions 0 and 1 give 1. When the
     * next section's start is -1 the result stays 1. With no section index the result is -1, which
     * hides the header.
     */
    @Override
    public int getHeaderState(int position) {
        if (sectionIndex != null) {
            final int section = getSectionForPosition(position);
            final int nextSectionPos = getPositionForSection(section + 1);
            if (nextSectionPos != -1 && position == nextSectionPos - 1) {
                // last item of a section: header is pushed up
                return 2;
            }
            // header pinned at the top
            return 1;
        }
        return -1;
    }

    /**
     * The holder is created once per header view and cached in its tag, so later calls only set
     * the text. When the position has no section (-1), the previous title stays.
     */
    @Override
    public void configureHeader(View header, int position) {
        HeaderHolder holder = (HeaderHolder) header.getTag();
        if (holder == null) {
            holder = new HeaderHolder();
            holder.label = (TextView) header.findViewById(R.id.header_text);
            header.setTag(holder);
        }
        int section = getSectionForPosition(position);

        if (section != -1) {
            final String title = (String) getSections()[section];
            holder.label.setText(title);
        }
    }

    @Override
    public Object[] getSections() {
        if (sectionIndex != null) {
            return sectionIndex.getSections();
        } else {
            return null;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        if (sectionIndex != null) {
            return sectionIndex.getPositionForSection(section);
        } else {
            return -1;
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        if (sectionIndex != null) {
            return sectionIndex.getSectionForPosition(position);
        } else {
            return -1;
        }
    }

    @Override
    public int getCount() {
        if (contacts != null) {
            return contacts.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null for any position outside 0..getCount()-1.
     */
    public ContactDataItem getContactItem(int position) {
        if (position >= 0 && position < getCount()) {
            return (ContactDataItem) contacts.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int layoutId;
        layoutId = R.layout.contact_list_number_item;

        return bindContactView(position, convertView, parent, layoutId);

    }

    /**
     * Row view cache that also listens for recipient updates. Its Handler is created on the thread
     * that builds the holder in getView, so the avatar refresh requested by onUpdate runs on that
     * thread rather than on the caller's.
     */
    private static class ContactHolder implements Recipient.ContactListener {
        public TextView headerText;
        public RelativeLayout contentLayout;
        public QuickContactBadge avatarView;
        public TextView nameView;
        public ContactDataItem contact;
        public int themeColor;
        public CheckBox checkBox;
        public TextView numberView;
        private Context context;
        private Handler handler = new Handler();

        /**
         * Rows are recycled, so an update is applied only when it matches the recipient of the
         * contact this holder currently shows; updates for any other contact are ignored.
         */
        public void refreshAvatar(Recipient recipient) {
            Recipient rc = Recipient.of(contact.getFirstPhone().number, false);
            if (null != rc && rc.equals(recipient)) {
                Drawable avatarDefault = ThemeManager.getInstance()
                        .getDrawable(R.drawable.cooltheme_default_head);
                if (null != rc) {
                    avatarView.setImageDrawable(rc.getAvatar(context,
                            avatarDefault));
                }
            }
        }

        @Override
        public void onUpdate(final Recipient recipient) {
            handler.post(new Runnable() {
                public void run() {
                    refreshAvatar(recipient);
                }
            });
        }
    }

    /**
     * A new row gets a ContactHolder with every child view looked up once and themeColor set to 0.
     * A recycled row reuses the holder in its tag, so any convertView passed in must have come
     * from this method.
     */
    private View bindContactView(int position, View convertView,
                                 ViewGroup parent, int layoutId) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(layoutId, parent,
                    false);

            ContactHolder holder = new ContactHolder();
            holder.headerText = (TextView) view.findViewById(R.id.headerText);
            holder.contentLayout = (RelativeLayout) view
                    .findViewById(R.id.content);
            holder.nameView = (TextView) view.findViewById(R.id.name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.avatarView = (QuickContactBadge) view
                    .findViewById(R.id.avatar);
            holder.numberView = (TextView) view.findViewById(R.id.number);
            holder.themeColor = 0;
            holder.context = context;
            view.setTag(holder);

        } else {
            view = convertView;
        }

        bindContact(position, view);
        applyTheme(view);

        return view;
    }

    /**
     * Fills the name and avatar, registers the holder for avatar updates, hides the number, sets
     * the check box according to checkMode and, when sections exist, sets the in-row header label.
     * The default head drawable serves as the placeholder passed to getAvatar.
     */
    private void bindContact(int position, View view) {
        ContactHolder holder = (ContactHolder) view.getTag();
        ContactDataItem item = getContactItem(position);
        holder.nameView.setText(item.getName());
        Recipient.addListener(holder);

        ContactDataItem.PhoneNumber phone = item.getFirstPhone();
        holder.contact = item;

        headerBackground = theme.getDrawable(R.drawable.cooltheme_default_head);

        Recipient rc = Recipient.of(phone.number, false);
        if (null != rc) {
            holder.avatarView.setImageDrawable(rc.getAvatar(context,
                    headerBackground));
        }

        holder.numberView.setVisibility(View.GONE);
        if (checkMode == 0) {
            holder.checkBox.setVisibility(View.GONE);
        } else if (checkMode == 2) {
            holder.checkBox.setVisibility(View.GONE);
        } else if (checkMode == 3) {
            if (checkboxHidden)
                holder.checkBox.setVisibility(View.GONE);
            else
                holder.checkBox.setVisibility(View.VISIBLE);
            // In mode 3 the check box can be hidden, but its checked state is still set from the
            // contact id in ContactCacheManager.
            boolean contains = ContactCacheManager.getInstance().containsEntry(
                    item.getId(), "");
            if (inverted) {
                contains = !contains;
            }
            holder.checkBox.setChecked(contains);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            boolean contains = SelectionManager.getInstance(cacheKey).contains(
                    item.getId(), "");
            if (inverted) {
                contains = !contains;
            }
            holder.checkBox.setChecked(contains);
        }

        if (sectionIndex != null) {
            configureSection(view, position);
        }
    }

    /**
     * themeColor records the ThemeManager version last applied to this row. The text color, check
     * box drawable and background are therefore reset only after that version changes. A new
     * holder starts at 0, so its first bind restyles it whenever the current version differs from
     * 0.
     */
    private void applyTheme(View view) {
        ContactHolder holder = (ContactHolder) view.getTag();
        if (holder.themeColor != ThemeManager.getInstance().getVersion()) {
            holder.themeColor = ThemeManager.getInstance().getVersion();
            if (holder.nameView != null && nameColors != null) {
                holder.nameView.setTextColor(nameColors);
            }
            holder.checkBox.setButtonDrawable(context.getResources()
                    .getDrawable(R.drawable.cooltheme_msgtypesel_checkimg_selector));
            view.setBackgroundDrawable(theme
                    .getDrawable(R.drawable.cooltheme_conversation_itembg_selector_go));
        }
    }

    public void setCheckMode(int mode) {
        this.checkMode = mode;
        notifyDataSetInvalidated();
    }

    /**
     * Labels and counts come from two separate passes over the same list and must line up index by
     * index. Any exception, for example from a null list or an empty pinyin string in substring,
     * leaves sectionIndex null, so the list shows without sections.
     */
    private void buildSections() {
        try {
            String[] sections = buildSectionLabels(contacts);
            int[] counts = buildSectionCounts(contacts);
            sectionIndex = new SectionIndexHelper(sections, counts);
        } catch (Exception e) {
            e.printStackTrace();
            sectionIndex = null;
        }
    }

    public void setCheckboxHidden(boolean hidden) {
        this.checkboxHidden = hidden;
        notifyDataSetChanged();
    }

    /**
     * Adds a label each time the first letter differs from the previous contact's, so the list
     * must be sorted for each letter to appear once. Example: the pinyin values an, bo, bu give A,
     * B.
     */
    private String[] buildSectionLabels(List contacts) {
        final ArrayList<String> letters = new ArrayList<String>();
        String lastLetter = null;
        for (Object obj : contacts) {
            ContactDataItem contact = (ContactDataItem) obj;
            final String letter = contact.getCanonicalPinyin()
                    .substring(0, 1).toUpperCase();
            if (!letter.equalsIgnoreCase(lastLetter)) {
                letters.add(letter);
            }
            lastLetter = letter;
        }
        final String[] letterStrings = new String[letters.size()];
        letters.toArray(letterStrings);
        return letterStrings;
    }

    /**
     * Counts runs of consecutive contacts per letter, in the same order as buildSectionLabels. The
     * first contact compares its letter with itself and raises count to 1, and each letter change
     * stores the finished run. Example: an, bo, bu store 1 at the change to B, then store 2 after
     * the loop, giving {1, 2}. An empty list leaves count at 0 and returns an empty array.
     */
    private int[] buildSectionCounts(List contacts) {
        final ArrayList<Integer> counts = new ArrayList<Integer>();
        String lastLetter = null;
        int count = 0;
        for (int i = 0; i < contacts.size(); i++) {
            final ContactDataItem contact = (ContactDataItem) contacts.get(i);
            final String letter = contact.getCanonicalPinyin()
                    .substring(0, 1).toUpperCase();
            if (letter.equalsIgnoreCase(lastLetter == null ? letter : lastLetter)) {
                count = count + 1;
            } else {
                counts.add(count);
                count = 1;
            }
            lastLetter = letter;
        }
        if (count != 0) {
            counts.add(count);
        }
        int[] countsArray = new int[counts.size()];
        for (int i = 0; i < countsArray.length; i++) {
            countsArray[i] = counts.get(i);
        }
        return countsArray;
    }

    /**
     * Returns -1 when no section index exists; otherwise it returns the helper's position for the
     * given string.
     */
    public int findSectionPosition(String str) {
        return sectionIndex == null ? -1 : sectionIndex.positionOf(str);
    }

    /**
     * The check boxes show the selection of the cache mode in force as it is (ContactCacheManager
     * picks the cache), in either mode: a tapped contact shows checked.
     */
    public void setPrimaryMode(boolean primary) {
        inverted = false;
    }
}
