package com.nordelor.coolsms.ui.conversation;

import com.nordelor.coolsms.ui.ConversationListAdapter;

/**
 * Told when the thread list changed: by ConversationHelper (argument null) when the provider
 * changed, and by a ConversationListAdapter (argument the adapter) when its cursor's content
 * changed.
 */
public interface ConvChangeListener {
    void onConversationChanged(ConversationListAdapter adapter);
}
