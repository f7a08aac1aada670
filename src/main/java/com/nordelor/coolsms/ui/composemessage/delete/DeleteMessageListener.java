/*
 * Deletes one SMS or MMS row chosen at construction, or each SMS part of groupMessage when that
 * field is non-null. Before deleting, it drops the row's cached PDU data, and for MMS also its
 * loader entry and slideshow thumbnails. init must run before onClick, because queryHandler and
 * msgType are used there.
 */
package com.nordelor.coolsms.ui.composemessage.delete;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

import com.nordelor.android.telephony.Telephony;
import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.data.Conversation2;
import com.nordelor.coolsms.data.MessageItem;
import com.nordelor.coolsms.data.WorkingMessage;
import com.nordelor.coolsms.ui.MessageListAdapter;
import com.nordelor.coolsms.ui.composemessage.query.BackgroundQueryHandler;
import com.nordelor.google.android.mms.cache.PduLoaderHolder;

import java.util.ArrayList;
import java.util.Iterator;

public class DeleteMessageListener implements
        DialogInterface.OnClickListener {
    /**
     * Built from the id under the MMS content URI when type is "mms", and under the SMS content
     * URI for any other value, including null.
     */
    private final Uri messageUri;
    private final boolean excludeLocked;
    private BackgroundQueryHandler queryHandler;
    private int msgType;
    private MessageListAdapter listState;
    private Conversation2 groupMessage;

    public void init(
            int msgType,
            MessageListAdapter listState,
            BackgroundQueryHandler queryHandler) {
        this.msgType = msgType;
        this.listState = listState;
        this.queryHandler = queryHandler;
    }

    public DeleteMessageListener(long msgId, String type, boolean includeLocked) {
        if ("mms".equals(type)) {
            messageUri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, msgId);
        } else {
            messageUri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, msgId);
        }
        // When true, the delete selection is null so locked rows are removed too; when false,
        // "locked=0" keeps locked rows.
        excludeLocked = includeLocked;
    }

    /**
     * A null URI gives false; otherwise the check is only a prefix test on the URI string.
     */
    private boolean isMmsUri(Uri uri) {
        return uri == null ? false : uri.toString().startsWith("content://mms");
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (listState != null) {
            listState.showAvatar = false;
            listState.needsRebind = true;
        }

        // Cache cleanup uses messageUri even on the group path, where the deleted rows are the
        // group's SMS parts.
        if (messageUri != null) {
            PduLoaderHolder.getInstance(msgType)
                    .purge(messageUri);
            if (isMmsUri(messageUri)) {
                MmsApp.getMmsApp()
                        .getPduLoaderManager()
                        .removePdu(messageUri);
                // Looking up by id with findInDb true passes the adapter's cursor. This means
                // listState must be non-null on the MMS path even though it is null-checked above.
                com.nordelor.coolsms.ui.MessageItem item = getMessageItem(
                        "mms",
                        ContentUris.parseId(messageUri),
                        true);
                if (item != null) {
                    WorkingMessage.removeThumbnailsFromCache(item.getSlideshow());
                }
            }
        }

        // The single-row path issues one async delete under token 9700 with no cookie.
        if (groupMessage == null) {
            queryHandler.startDelete(
                    9700,
                    null,
                    messageUri,
                    excludeLocked ? null : "locked=0",
                    null);
        } else {
            // Each part of a group message is stored as its own SMS row
            ArrayList messageItems = groupMessage.getMessages();
            Iterator iterator = messageItems.iterator();
            while (iterator.hasNext()) {
                MessageItem item = (MessageItem) iterator
                        .next();
                // Each part's URI is rebuilt from its own id under the SMS content URI, so each
                // part is a separate delete with the same selection.
                Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, item.id);
                queryHandler.startDelete(
                        9700,
                        null,
                        uri,
                        excludeLocked ? null : "locked=0",
                        null);
            }
        }

    }

    /**
     * When findInDb is false, a null cursor is passed instead of the adapter's.
     */
    private com.nordelor.coolsms.ui.MessageItem getMessageItem(String type, long msgId,
                                                           boolean findInDb) {
        return listState.getMessageItem(type, msgId, findInDb ? listState
                .getCursor() : null);
    }

}
