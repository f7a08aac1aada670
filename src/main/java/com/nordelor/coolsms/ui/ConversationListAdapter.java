package com.nordelor.coolsms.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.Conversation;

import java.util.HashSet;

/**
 * The thread list of the main screen and the private box: one ConversationListItemPanel row
 * per row of the thread cursor. In batch mode the rows show their check boxes.
 */
public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

    /** The adapter's listener type; the same callback as ConversationHelper's listeners. */
    public interface ConvChangeListener extends com.nordelor.coolsms.ui.conversation.ConvChangeListener {
    }

    private final LayoutInflater inflater;
    private final HashSet<ConversationListItemPanel> boundPanels = new HashSet<ConversationListItemPanel>();
    private ConvChangeListener changeListener;
    private boolean batchMode;
    private boolean indexEnabled;
    private boolean selectable;
    private int listType;

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ConversationListItemPanel panel =
                (ConversationListItemPanel) inflater.inflate(R.layout.conversation_list_item, parent, false);
        panel.setUseItemDivider(true);
        panel.loadSkin();
        return panel;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (!(view instanceof ConversationListItemPanel)) {
            return;
        }
        ConversationListItemPanel panel = (ConversationListItemPanel) view;
        Conversation conv = Conversation.from(context, cursor);
        panel.bind(context, new ConversationHeader(context, conv), cursor.getPosition());
        panel.setIsInCheckStatus(batchMode);
        boundPanels.add(panel);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof ConversationListItemPanel) {
            ((ConversationListItemPanel) view).unbind();
            boundPanels.remove(view);
        }
    }

    @Override
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed() && changeListener != null) {
            changeListener.onConversationChanged(this);
        }
    }

    public void setChangeListener(ConvChangeListener listener) {
        changeListener = listener;
    }

    public boolean isBatchMode() {
        return batchMode;
    }

    public void setBatchMode(boolean batchMode) {
        if (this.batchMode != batchMode) {
            this.batchMode = batchMode;
            notifyDataSetChanged();
        }
    }

    public boolean isIndexEnabled() {
        return indexEnabled;
    }

    /** The list shows its fast-scroll index. */
    public void setIndexEnabled(boolean enabled) {
        indexEnabled = enabled;
    }

    /** Set by the private box; not the header's flag, which marks the stranger folder. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /** 0 the main list, 1 the private box. */
    public void setListType(int type) {
        listType = type;
    }

    public int getListType() {
        return listType;
    }

    /** Unbinds every row from the contact listeners. */
    public void release() {
        for (ConversationListItemPanel panel : boundPanels) {
            panel.unbind();
        }
        boundPanels.clear();
    }
}
