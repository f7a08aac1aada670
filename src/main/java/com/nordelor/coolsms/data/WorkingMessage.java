/*
 * Holds the message being composed (text, subject, a slideshow of attachments, recipients and a
 * data-source number) and decides SMS or MMS from those. The message is built by createEmpty or by
 * one of the load methods, which read the thread's SMS draft and MMS draft through
 * SmsMmsDbManager. Setters and attach calls change the fields, and updateState reports to the
 * listener when the SMS/MMS choice flips. saveDraft and deleteDrafts keep at most one draft per
 * thread. send copies the current content and hands it to SmsMmsDbUtils on a worker thread, with
 * the sending flag set so that saveDraft stands still meanwhile.
 */
package com.nordelor.coolsms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.nordelor.coolsms.CoolSmsAccessException;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.media.AttachmentMedia;
import com.nordelor.coolsms.media.AudioPart;
import com.nordelor.coolsms.media.ImagePart;
import com.nordelor.coolsms.media.MediaModel;
import com.nordelor.coolsms.media.MessagePart;
import com.nordelor.coolsms.media.MessageSlide;
import com.nordelor.coolsms.media.SlideshowModel;
import com.nordelor.coolsms.media.TextPart;
import com.nordelor.coolsms.media.VCardMedia;
import com.nordelor.coolsms.util.ContactRefresher;
import com.nordelor.coolsms.util.Loger;
import com.nordelor.coolsms.util.SmsCompat;
import com.nordelor.google.android.mms.pdu.EncodedStringValue;
import com.nordelor.google.android.mms.pdu.PduPersister;
import com.nordelor.google.android.mms.pdu.SendReq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The message being composed: text, subject, attachments (as a slideshow), recipients and the
 * data source. It decides SMS or MMS, keeps and loads the draft of its thread, and sends through
 * SmsMmsDbUtils (SMS queue or MMS sender). The compose screen hears of changes through
 * WorkingMessageListener.
 */
public class WorkingMessage {

    private static final String TAG = "WorkingMessage";

    /** Told of changes of the message and of its sending. */
    public interface WorkingMessageListener {
        void onAttachmentChanged();

        void onProtocolChanged(boolean mms);

        void onPreMessageSent();

        /**
         * dbSrc is the source captured when send was called, not the value the field may hold
         * later.
         */
        void onMessageSent(int dbSrc);

        void onMaxPendingMessagesReached();

        void onAttachmentError(int error);
    }

    /** Attachment errors handed to onAttachmentError. */
    public static final int OK = 0;
    public static final int UNKNOWN_ERROR = -1;
    public static final int MESSAGE_SIZE_EXCEEDED = -2;
    public static final int UNSUPPORTED_TYPE = -3;

    /**
     * Content URIs of the platform SMS/MMS provider, each queried through SmsMmsDbManager with
     * this message's dbSrc.
     */
    private static final Uri SMS_DRAFT_URI = Uri.parse("content://sms/draft");
    private static final Uri MMS_URI = Uri.parse("content://mms");
    private static final Uri MMS_DRAFTS_URI = Uri.parse("content://mms/drafts");

    /**
     * Bundle keys shared by saveState and restoreState; both sides must use the same strings.
     */
    private static final String KEY_TEXT = "wm_text";
    private static final String KEY_SUBJECT = "wm_subject";
    private static final String KEY_DB_SRC = "wm_db_src";
    private static final String KEY_DRAFT_URI = "wm_draft_uri";
    private static final String KEY_RECIPIENTS = "wm_recipients";

    private final Context context;
    /**
     * Null unless the context itself implements WorkingMessageListener; every callback site checks
     * for null, so with a plain context no change is reported.
     */
    private final WorkingMessageListener listener;
    private Conversation conversation;
    private CharSequence text = "";
    private CharSequence subject;
    private SlideshowModel slideshow;
    private Uri mmsDraftUri;
    /**
     * The data-source number passed to every query, insert, delete and persister call; it stays 0
     * until a conversation, setDbSrc or restoreState sets it.
     */
    private int dbSrc;
    private boolean hasEmail;
    private boolean normalMode = true;
    private List<String> workingRecipients;
    /**
     * Written by the send worker thread and read by saveDraft and isSending on the caller's
     * thread, hence volatile.
     */
    private volatile boolean sending;
    private boolean loaded;
    private boolean discarded;
    /**
     * Counter handed to each new part and to the text part made in slideshowWithText, so the parts
     * of one message get distinct ids.
     */
    private int nextPartId;
    private Uri pendingAttach;
    private boolean pendingDelete;
    /**
     * The protocol last reported by updateState; it starts false, so the first change to MMS is
     * reported.
     */
    private boolean wasMms;

    private WorkingMessage(Context context) {
        this.context = context;
        this.listener = context instanceof WorkingMessageListener ? (WorkingMessageListener) context : null;
    }

    // ---- making ----

    public static WorkingMessage createEmpty(Context context) {
        return new WorkingMessage(context);
    }

    /** The draft of the conversation; onLoaded runs when it is read. */
    public static WorkingMessage load(Context context, Conversation conv, Runnable onLoaded) {
        // onLoaded runs on the caller's thread before this method returns, since readDraft works
        // synchronously.
        WorkingMessage msg = new WorkingMessage(context);
        msg.conversation = conv;
        if (conv != null) {
            msg.dbSrc = conv.getDbSrc();
            msg.readDraft(conv.getThreadId());
        }
        msg.loaded = true;
        if (onLoaded != null) {
            onLoaded.run();
        }
        return msg;
    }

    /** A stored MMS (e.g. a draft to edit), or null when it cannot be read. */
    public static WorkingMessage load(Context context, Uri uri) {
        // The new message has no conversation, so the slideshow is read with the default dbSrc of
        // 0.
        WorkingMessage msg = new WorkingMessage(context);
        return msg.loadFromUri(uri) ? msg : null;
    }

    public static WorkingMessage loadDraft(Context context, long threadId) {
        WorkingMessage msg = new WorkingMessage(context);
        msg.readDraft(threadId);
        msg.loaded = true;
        return msg;
    }

    /** Reads the slideshow and subject of the stored MMS at uri. */
    public boolean loadFromUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            // If the slideshow cannot be built, the exception skips the field updates below, so
            // mmsDraftUri and subject keep their earlier values.
            slideshow = SlideshowModel.create(context, uri, dbSrc);
            mmsDraftUri = uri;
            subject = readMmsSubject(uri);
            // Every text part is visited and each overwrites text, so with several text parts the
            // last one found is kept.
            for (MessageSlide slide : slideshow) {
                for (MediaModel m : slide) {
                    if (m instanceof TextPart) {
                        text = ((TextPart) m).getText();
                    }
                }
            }
            loaded = true;
            return true;
        } catch (Exception e) {
            Loger.w(TAG, "loadFromUri " + uri, e);
            return false;
        }
    }

    private String readMmsSubject(Uri uri) {
        Cursor c = SmsMmsDbManager.query(context, uri, new String[] { "sub" }, null, null, null, dbSrc);
        try {
            // Only the first row is read; a missing row or a null cursor gives a null subject.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Reads the SMS draft text and the MMS draft of the thread. */
    private void readDraft(long threadId) {
        // A thread id of zero or less means there is no stored thread, so there is nothing to
        // read.
        if (threadId <= 0) {
            return;
        }
        String[] args = { String.valueOf(threadId) };
        Cursor c = SmsMmsDbManager.query(context, SMS_DRAFT_URI, new String[] { "body" }, "thread_id = ?", args,
                null, dbSrc);
        if (c != null) {
            try {
                // Only the first SMS draft row counts, and a null body leaves text as it was.
                if (c.moveToFirst() && c.getString(0) != null) {
                    text = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        c = SmsMmsDbManager.query(context, MMS_DRAFTS_URI, new String[] { "_id" }, "thread_id = ?", args, null,
                dbSrc);
        long mmsId = -1;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mmsId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        // When an MMS draft exists it is loaded after the SMS draft, and loadFromUri overwrites
        // text with the draft's text part. The SMS body is kept aside first: for example an MMS
        // draft holding only an image leaves text empty, so the SMS body "hi" is put back.
        if (mmsId > 0) {
            CharSequence smsText = text;
            loadFromUri(ContentUris.withAppendedId(MMS_URI, mmsId));
            if (TextUtils.isEmpty(text)) {
                text = smsText;
            }
        }
    }

    public void reload() {
        if (conversation != null) {
            readDraft(conversation.getThreadId());
        }
    }

    // ---- state ----

    public void setDbSrc(int dbSrc) {
        this.dbSrc = dbSrc;
    }

    public void setConversation(Conversation conv) {
        conversation = conv;
        if (conv != null) {
            dbSrc = conv.getDbSrc();
        }
    }

    public void attachConversation(Conversation conv) {
        setConversation(conv);
    }

    public void setWorkingRecipients(List<String> recipients) {
        workingRecipients = recipients;
    }

    /** The recipients typed in the editor, or those of the conversation. */
    public List<String> getRecipientStrings() {
        // The working list is returned as-is, not copied; otherwise a fresh list is built from the
        // conversation each call, and it is empty when there is no conversation.
        if (workingRecipients != null) {
            return workingRecipients;
        }
        List<String> list = new ArrayList<String>();
        if (conversation != null) {
            for (String a : conversation.getRecipients().toStringArray()) {
                list.add(a);
            }
        }
        return list;
    }

    /** An e-mail recipient makes the message an MMS. */
    public void setHasEmail(boolean hasEmail, boolean notify) {
        this.hasEmail = hasEmail;
        updateState(notify);
    }

    /** Normal mode sends plain text as SMS; otherwise every message goes as MMS. */
    public void setNormalMode(boolean normal, boolean notify) {
        this.normalMode = normal;
        updateState(notify);
    }

    /**
     * Listeners hear only of a real change. Example: in normal mode typing text keeps isMms false
     * and reports nothing; adding an image turns it true and reports onProtocolChanged(true) once;
     * a second image reports nothing more.
     */
    private void updateState(boolean notify) {
        boolean mms = isMms();
        if (mms != wasMms) {
            wasMms = mms;
            if (notify && listener != null) {
                listener.onProtocolChanged(mms);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSending() {
        return sending;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public CharSequence getText() {
        return text == null ? "" : text;
    }

    public void setText(String s) {
        setText(s, true);
    }

    public void setText(String s, boolean notify) {
        // Null counts as the empty string both for comparison and for storing.
        String t = s == null ? "" : s;
        // An edit makes the message no longer the one loaded as-is, so the screen saves it again.
        if (!t.equals(getText().toString())) {
            loaded = false;
        }
        text = t;
        updateState(notify);
    }

    public CharSequence getSubject() {
        return subject;
    }

    public void setSubject(CharSequence s, boolean notify) {
        subject = s;
        updateState(notify);
    }

    public void setSubject(String s, boolean notify) {
        setSubject((CharSequence) s, notify);
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(subject);
    }

    public boolean hasText() {
        return !TextUtils.isEmpty(text);
    }

    public SlideshowModel getSlideshow() {
        return slideshow;
    }

    public SlideshowModel getSlideshowModel() {
        return slideshow;
    }

    public boolean hasSlideshow() {
        // True only with two or more slides; a single slide holding one attachment is not a
        // slideshow here.
        return slideshow != null && slideshow.size() > 1;
    }

    public boolean hasAttachments() {
        if (slideshow == null) {
            return false;
        }
        // Any non-text part counts, so a slideshow holding only text parts reports no attachments.
        for (MessageSlide slide : slideshow) {
            for (MediaModel m : slide) {
                if (!(m instanceof TextPart)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAttachment() {
        return hasAttachments();
    }

    public boolean hasMedia() {
        return hasAttachments();
    }

    public boolean hasContent() {
        return hasText() || hasSubject() || hasAttachments();
    }

    /** Content that is not stored yet: text typed or an attachment not committed. */
    public boolean hasPendingContent() {
        return hasContent() || pendingAttach != null;
    }

    public boolean isMms() {
        // Any one condition makes the message MMS. Example: normal mode, no e-mail, no subject,
        // text only gives SMS; setting a subject or adding any non-text part gives MMS.
        return !normalMode || hasEmail || hasSubject() || hasAttachments();
    }

    /** Uri of the first attachment, or the MMS draft. */
    public Uri getDataUri() {
        // Parts are checked in slide order and the first non-text part with a uri wins; text parts
        // and parts without a uri are skipped.
        if (slideshow != null) {
            for (MessageSlide slide : slideshow) {
                for (MediaModel m : slide) {
                    if (!(m instanceof TextPart) && m.getUri() != null) {
                        return m.getUri();
                    }
                }
            }
        }
        return mmsDraftUri;
    }

    // ---- attachments ----

    private void addMedia(MediaModel part) {
        // The slideshow is created on the first attachment; each added part then goes on a new
        // slide of its own.
        if (slideshow == null) {
            slideshow = SlideshowModel.createNew(context);
        }
        MessageSlide slide = new MessageSlide();
        slide.add(part);
        slideshow.add(slide);
        // Protocol is updated before onAttachmentChanged, so the listener already sees the new
        // SMS/MMS choice when it redraws the attachment.
        updateState(true);
        if (listener != null) {
            listener.onAttachmentChanged();
        }
    }

    private void attach(String kind, Uri uri) {
        // A null uri reports UNKNOWN_ERROR, while a part that fails to build reports
        // UNSUPPORTED_TYPE.
        if (uri == null) {
            error(UNKNOWN_ERROR);
            return;
        }
        try {
            MediaModel part;
            if ("image".equals(kind)) {
                part = new ImagePart(context, uri, nextPartId++);
            } else if ("video".equals(kind)) {
                part = MessagePart.createVideo(context, uri, nextPartId++);
            } else if ("audio".equals(kind)) {
                part = new AudioPart(context, uri, nextPartId++);
            } else if ("vcard".equals(kind)) {
                part = new VCardMedia(context, uri, nextPartId++);
            } else {
                // Any kind other than image, video, audio or vcard, including "file", becomes a
                // generic attachment.
                part = new AttachmentMedia(context, uri, nextPartId++);
            }
            addMedia(part);
        } catch (Exception e) {
            Loger.w(TAG, "attach " + uri, e);
            error(UNSUPPORTED_TYPE);
        }
    }

    private void error(int code) {
        if (listener != null) {
            listener.onAttachmentError(code);
        }
    }

    private static String kindOf(Context context, Uri uri) {
        String type = null;
        try {
            // A resolver failure is treated like an unknown type, so the check falls back to the
            // uri's ending.
            type = context.getContentResolver().getType(uri);
        } catch (Exception e) {
            // no type
        }
        if (type == null) {
            String p = uri.toString().toLowerCase();
            if (p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".gif")) {
                return "image";
            }
            if (p.endsWith(".mp4") || p.endsWith(".3gp")) {
                return "video";
            }
            if (p.endsWith(".amr") || p.endsWith(".mp3") || p.endsWith(".ogg")) {
                return "audio";
            }
            if (p.endsWith(".vcf")) {
                return "vcard";
            }
            return "file";
        }
        if (type.startsWith("image/")) {
            return "image";
        }
        if (type.startsWith("video/")) {
            return "video";
        }
        if (type.startsWith("audio/")) {
            return "audio";
        }
        // The vcard test is a substring match, unlike the prefix tests above, so any type
        // containing "vcard" matches.
        if (type.contains("vcard")) {
            return "vcard";
        }
        return "file";
    }

    public void attachImage(Handler handler, Uri uri, boolean deleteAfter) {
        attach("image", uri);
    }

    public void attachVideo(Uri uri, boolean deleteAfter) {
        attach("video", uri);
    }

    public void attachVCard(Uri uri) {
        attach("vcard", uri);
    }

    public void attachFile(Uri uri, boolean deleteAfter, boolean notify) {
        attach("file", uri);
    }

    /** An attachment of the type its uri names. */
    public void attachMedia(Uri uri, boolean unsupported) {
        // With unsupported set, the type lookup is skipped and the uri goes in as a generic file.
        attach(unsupported ? "file" : kindOf(context, uri), uri);
    }

    public void attachUri(Uri uri) {
        attachMedia(uri, false);
    }

    public void addAttachment(Uri uri, boolean deleteAfter) {
        attachMedia(uri, false);
    }

    public void addAttachment(Handler handler, Uri uri, boolean deleteAfter) {
        attachMedia(uri, false);
    }

    /** Whether an attachment waits to be added (it was picked before the screen was ready). */
    public boolean hasPendingAttach() {
        return pendingAttach != null;
    }

    public void setPendingAttach(Uri uri, boolean deleteAfter) {
        pendingAttach = uri;
        pendingDelete = deleteAfter;
    }

    public void commitPendingAttach() {
        Uri uri = pendingAttach;
        // The field is cleared before adding, so a second call, or one made while adding, finds
        // nothing to commit.
        pendingAttach = null;
        if (uri != null) {
            addAttachment(uri, pendingDelete);
        }
    }

    /** Removes the attachments, keeping the text. */
    public void removeAttachment() {
        // Dropping the slideshow drops every part, text parts included; the typed text lives in
        // the text field and stays.
        slideshow = null;
        updateState(true);
        if (listener != null) {
            listener.onAttachmentChanged();
        }
    }

    public void clearAttachments() {
        removeAttachment();
    }

    public void showAttachError(int error, int typeRes) {
        // OK shows nothing; any other code shows the same toast, worded only by typeRes.
        if (error == OK) {
            return;
        }
        Toast.makeText(context, context.getString(typeRes), Toast.LENGTH_SHORT).show();
    }

    /** Forgets the slideshow's decoded thumbnails. */
    public static void releaseSlideshow(SlideshowModel slideshow) {
        if (slideshow != null) {
            // Removing the observers is all this does; the slideshow itself is left to the caller.
            slideshow.removeAllObservers();
        }
    }

    public static void removeThumbnailsFromCache(SlideshowModel slideshow) {
        if (slideshow == null) {
            return;
        }
        for (MessageSlide slide : slideshow) {
            for (MediaModel m : slide) {
                // Only MessagePart instances can have thumbnail loading cancelled; other parts are
                // skipped.
                if (m instanceof MessagePart) {
                    ((MessagePart) m).cancelThumbnailLoading();
                }
            }
        }
    }

    // ---- drafts ----

    private long threadIdForDraft() {
        // An existing thread is used first; otherwise the recipients choose or create one.
        if (conversation != null && conversation.getThreadId() > 0) {
            return conversation.getThreadId();
        }
        List<String> r = getRecipientStrings();
        if (r.isEmpty()) {
            return -1;
        }
        long id = Conversation.getOrCreateThreadId(context, new HashSet<String>(r), dbSrc);
        // A conversation is adopted here only when none was set, so later saves and discard act on
        // the same thread.
        if (conversation == null && id > 0) {
            conversation = Conversation.get(context, id, dbSrc, true);
        }
        return id;
    }

    /** Keeps the unsent message as the draft of its thread. */
    public void saveDraft() {
        // A discarded message is never saved again, and a message being sent is not saved, so it
        // cannot reappear as a draft of its thread.
        if (discarded || sending) {
            return;
        }
        // An empty message is not stored; instead any earlier draft of the thread is removed.
        if (!hasContent()) {
            deleteDrafts(conversation == null ? -1 : conversation.getThreadId());
            return;
        }
        long threadId = threadIdForDraft();
        if (threadId <= 0) {
            return;
        }
        // Old drafts of both kinds are removed before the new one is written, which keeps one
        // draft per thread.
        deleteDrafts(threadId);
        // An MMS draft needs a slideshow or a subject to store; an MMS caused only by an e-mail
        // recipient or by normal mode being off is stored as an SMS draft of its text.
        if (isMms() && (slideshow != null || hasSubject())) {
            try {
                SendReq req = buildSendReq();
                // The persisted uri is kept so that later saves, removeDraftUri and getDataUri can
                // find this draft.
                mmsDraftUri = PduPersister.getPduPersister(dbSrc).persist(req, MMS_DRAFTS_URI);
            } catch (Exception e) {
                Loger.w(TAG, "saveDraft mms", e);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("body", getText().toString());
            values.put("type", 3);
            values.put("date", System.currentTimeMillis());
            SmsMmsDbManager.insert(context, SMS_DRAFT_URI, values, dbSrc);
        }
        // The second argument is true after a save and false in deleteDrafts.
        ContactRefresher.getInstance(dbSrc).refreshThread(threadId, true);
    }

    private void deleteDrafts(long threadId) {
        // Without a stored thread there are no drafts to delete, and mmsDraftUri is left alone.
        if (threadId <= 0) {
            return;
        }
        String[] args = { String.valueOf(threadId) };
        SmsMmsDbManager.delete(context, SMS_DRAFT_URI, "thread_id = ?", args, dbSrc);
        SmsMmsDbManager.delete(context, MMS_DRAFTS_URI, "thread_id = ?", args, dbSrc);
        // Both drafts of the thread are gone, so the remembered MMS draft uri is cleared too.
        mmsDraftUri = null;
        ContactRefresher.getInstance(dbSrc).refreshThread(threadId, false);
    }

    public void removeDraftUri(Uri uri) {
        if (uri != null) {
            SmsMmsDbManager.delete(context, uri, null, null, dbSrc);
            // The remembered draft uri is cleared only when it is the one deleted.
            if (uri.equals(mmsDraftUri)) {
                mmsDraftUri = null;
            }
        }
    }

    /** Drops the message and its stored draft. */
    public void discard() {
        // The flag is set before deleting, so any saveDraft after this returns early; reset clears
        // it again.
        discarded = true;
        deleteDrafts(conversation == null ? -1 : conversation.getThreadId());
    }

    /** Clears the content for a new message in the same conversation. */
    public void reset() {
        // Recipients, conversation and dbSrc are kept, so the next message goes to the same
        // thread.
        text = "";
        subject = null;
        slideshow = null;
        mmsDraftUri = null;
        discarded = false;
        updateState(true);
    }

    public void resetMessage() {
        reset();
    }

    public void saveState(Bundle out) {
        out.putString(KEY_TEXT, getText().toString());
        out.putString(KEY_SUBJECT, subject == null ? null : subject.toString());
        out.putInt(KEY_DB_SRC, dbSrc);
        // Only the draft's uri is saved; restoreState reads its content back from the store.
        out.putString(KEY_DRAFT_URI, mmsDraftUri == null ? null : mmsDraftUri.toString());
        if (workingRecipients != null) {
            // Recipients are saved only when the editor set them; otherwise they come from the
            // conversation on restore.
            out.putStringArrayList(KEY_RECIPIENTS, new ArrayList<String>(workingRecipients));
        }
    }

    public void restoreState(Bundle in) {
        if (in == null) {
            return;
        }
        // dbSrc is restored first so that the draft below is read from the right source; a missing
        // key keeps the current value.
        dbSrc = in.getInt(KEY_DB_SRC, dbSrc);
        String uri = in.getString(KEY_DRAFT_URI);
        if (uri != null) {
            loadFromUri(Uri.parse(uri));
        }
        // Text and subject are set after the draft is loaded, so the saved values replace those
        // read from the draft's parts.
        text = in.getString(KEY_TEXT, "");
        subject = in.getString(KEY_SUBJECT);
        List<String> r = in.getStringArrayList(KEY_RECIPIENTS);
        if (r != null) {
            workingRecipients = r;
        }
    }

    // ---- sending ----

    private SendReq buildSendReq() {
        SendReq req = new SendReq();
        List<String> r = getRecipientStrings();
        // Each recipient string becomes one To entry; a null result leaves To unset.
        EncodedStringValue[] to = EncodedStringValue.encodeStrings(r.toArray(new String[r.size()]));
        if (to != null) {
            req.setTo(to);
        }
        if (hasSubject()) {
            req.setSubject(new EncodedStringValue(subject.toString()));
        }
        // The date is stored in seconds, not milliseconds.
        req.setDate(System.currentTimeMillis() / 1000);
        req.setBody(slideshowWithText().toPduBody(context));
        return req;
    }

    /** The slideshow with the typed text as its text part. */
    private SlideshowModel slideshowWithText() {
        // This changes the message's own slideshow: it is created if missing and gets a first
        // slide if empty, so the text always has a slide to live on.
        if (slideshow == null) {
            slideshow = SlideshowModel.createNew(context);
        }
        if (slideshow.isEmpty()) {
            slideshow.add(new MessageSlide());
        }
        MessageSlide first = slideshow.get(0);
        TextPart textPart = first.getText();
        // The text part always sits on the first slide. Example: with "hi" and one image slide, a
        // text part is added beside the image; with empty text an existing text part is removed,
        // so no empty text is sent.
        if (hasText()) {
            if (textPart == null) {
                first.add(new TextPart(context, "text_0.txt", getText().toString(), nextPartId++));
            } else {
                textPart.setText(getText().toString());
            }
        } else if (textPart != null) {
            first.remove(textPart);
        }
        return slideshow;
    }

    /**
     * Sends the message to the recipients on the SIM (-1: default), as SMS or MMS. The screen
     * hears onPreMessageSent before and, once the message is handed on, onMessageSent after, both
     * from the send thread, so the caller's own bookkeeping comes first. A failed send shows
     * "Message not sent" instead. Without the right to write messages (not the default
     * SMS app) a CoolSmsAccessException is thrown.
     */
    public void send(final int simId, final boolean addToMmsDraftBox, String debugRecipients,
            String recipientsFromOutside) {
        // The check is made on the caller's thread, before any state changes, so a refusal leaves
        // sending false.
        if (SmsCompat.isDefaultSmsRequired() && !SmsCompat.isDefaultSms(context)) {
            throw new CoolSmsAccessException("not the default SMS app");
        }
        final List<String> recipients = new ArrayList<String>(getRecipientStrings());
        // Outside recipients are used only when none are set here; they are split on ";" and empty
        // pieces are skipped, so "a;;b" gives two recipients.
        if (recipients.isEmpty() && !TextUtils.isEmpty(recipientsFromOutside)) {
            for (String s : TextUtils.split(recipientsFromOutside, ";")) {
                if (!TextUtils.isEmpty(s)) {
                    recipients.add(s);
                }
            }
        }
        // With no recipients nothing happens, and no callback or toast follows.
        if (recipients.isEmpty()) {
            return;
        }
        // Content is captured now, on the caller's thread, so edits made while the worker runs do
        // not change what is sent.
        final boolean mms = isMms();
        final String body = getText().toString();
        final String subj = subject == null ? null : subject.toString();
        final SlideshowModel show = mms ? slideshowWithText() : null;
        // Set before the worker starts, so saveDraft called right after send already returns
        // early.
        sending = true;
        final int src = dbSrc;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPreMessageSent();
                }
                boolean sent = false;
                try {
                    // The thread is found or created from the recipient set, so the order of
                    // recipients and any duplicates do not matter.
                    long threadId = Conversation.getOrCreateThreadId(context, new HashSet<String>(recipients), src);
                    // The thread's drafts are removed before sending, so the sent content does not
                    // remain as a draft.
                    deleteDrafts(threadId);
                    if (mms) {
                        Conversation conv = Conversation.get(context, threadId, src, true, true);
                        // A thread with no stored recipients gets the recipient list before the
                        // MMS is built.
                        if (conv.getRecipients().isEmpty()) {
                            conv.setRecipients(NumberList.fromIterable(recipients, false));
                        }
                        sent = SmsMmsDbUtils.sendMms(context, conv, show, subj, threadId, simId, src);
                    } else {
                        // SMS recipients are passed as one string joined by ";", the same
                        // separator used for outside recipients.
                        sent = SmsMmsDbUtils.sendSms(context, body, TextUtils.join(";", recipients), threadId, simId, src);
                    }
                    Conversation.invalidate(threadId, src);
                } catch (Exception e) {
                    Loger.e(TAG, "send failed", e);
                } finally {
                    // sending is cleared in finally so that even after an exception the message
                    // can be saved or sent again.
                    sending = false;
                    // onMessageSent comes only after success; a failure or an exception leads to
                    // the toast below instead.
                    if (listener != null && sent) {
                        listener.onMessageSent(src);
                    }
                }
                if (!sent) {
                    // The toast is posted to the main looper so it is made on the UI thread rather
                    // than on this worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.notification_failed_title, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, "WorkingMessage.send").start();
    }
}
