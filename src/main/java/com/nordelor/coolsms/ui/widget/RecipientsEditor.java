package com.nordelor.coolsms.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.nordelor.coolsms.util.RecipientEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The recipients field of the compose screen: the names of the chosen recipients separated by
 * ", ", followed by what the user is typing, with suggestions from the adapter. Each chosen name
 * stands for its number; a typed text that is no chosen name is an address itself.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    private static final String SEPARATOR = ", ";

    /** Told when the recipients changed; reformat when the field was rewritten. */
    public interface OnRecipientChangeListener {
        void onRecipientChange(RecipientsEditor editor, boolean reformat);
    }

    private final ArrayList<String> names = new ArrayList<String>();
    private final ArrayList<String> numbers = new ArrayList<String>();
    private OnRecipientChangeListener listener;
    private boolean rebuilding;

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!rebuilding) {
                    notifyChange(false);
                }
            }
        });
    }

    /**
     * A suggestion picked from the list becomes a recipient through the item click listener
     * (add), which also drops the typed text; the text is not replaced here.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

    public void setOnRecipientChangeListener(OnRecipientChangeListener listener) {
        this.listener = listener;
    }

    public android.widget.EditText getTextView() {
        return this;
    }

    private void notifyChange(boolean reformat) {
        if (listener != null) {
            listener.onRecipientChange(this, reformat);
        }
    }

    /** The comma-separated parts of the text, trimmed, without empty ones. */
    private static List<String> tokens(String text) {
        ArrayList<String> result = new ArrayList<String>();
        for (String t : text.split(",")) {
            String s = t.trim();
            if (s.length() > 0) {
                result.add(s);
            }
        }
        return result;
    }

    /** The typed text after the last separator, not yet a recipient. */
    private String fragment() {
        String text = getText().toString();
        int i = text.lastIndexOf(',');
        return (i >= 0 ? text.substring(i + 1) : text).trim();
    }

    /** Brings the chosen entries in line with the names still in the text; a typed part becomes an entry. */
    private void reconcile(boolean takeFragment) {
        String text = getText().toString();
        int cut = text.lastIndexOf(',');
        List<String> parts = tokens(cut >= 0 ? text.substring(0, cut) : "");
        String frag = fragment();
        if (takeFragment && frag.length() > 0) {
            parts.add(frag);
        }
        ArrayList<String> newNames = new ArrayList<String>();
        ArrayList<String> newNumbers = new ArrayList<String>();
        ArrayList<String> pool = new ArrayList<String>(names);
        for (String part : parts) {
            int i = pool.indexOf(part);
            if (i >= 0) {
                pool.set(i, null);
                newNames.add(names.get(i));
                newNumbers.add(numbers.get(i));
            } else {
                newNames.add(part);
                newNumbers.add(part);
            }
        }
        names.clear();
        names.addAll(newNames);
        numbers.clear();
        numbers.addAll(newNumbers);
    }

    private void rebuild(boolean trailingSeparator) {
        rebuilding = true;
        String text = TextUtils.join(SEPARATOR, names);
        if (trailingSeparator && names.size() > 0) {
            text += SEPARATOR;
        }
        setText(text);
        setSelection(getText().length());
        rebuilding = false;
    }

    public void add(String name, String number, boolean notify) {
        reconcile(false);
        if (!numbers.contains(number)) {
            names.add(TextUtils.isEmpty(name) ? number : name);
            numbers.add(number);
        }
        rebuild(true);
        if (notify) {
            notifyChange(true);
        }
    }

    public void add(List entries) {
        reconcile(false);
        if (entries != null) {
            for (Object o : entries) {
                RecipientEntry e = (RecipientEntry) o;
                if (!numbers.contains(e.getAddress())) {
                    names.add(TextUtils.isEmpty(e.getName()) ? e.getAddress() : e.getName());
                    numbers.add(e.getAddress());
                }
            }
        }
        rebuild(true);
        notifyChange(true);
    }

    /** Replaces the recipients. */
    public void populate(List entries) {
        names.clear();
        numbers.clear();
        if (entries != null) {
            for (Object o : entries) {
                RecipientEntry e = (RecipientEntry) o;
                names.add(TextUtils.isEmpty(e.getName()) ? e.getAddress() : e.getName());
                numbers.add(e.getAddress());
            }
        }
        rebuild(false);
    }

    /** Turns typed text into recipients. */
    public void commit(boolean notify) {
        reconcile(true);
        rebuild(hasFocus());
        if (notify) {
            notifyChange(true);
        }
    }

    /** Drops the typed text that is not yet a recipient. */
    public void clearText() {
        reconcile(false);
        rebuild(true);
    }

    /** Ready for typing one more recipient. */
    public void edit() {
        reconcile(true);
        rebuild(true);
        requestFocus();
    }

    /** Shows the recipients only. */
    public void view() {
        reconcile(true);
        rebuild(false);
    }

    /** The numbers (or addresses) of all recipients, including one being typed. */
    public List<String> getRecipients() {
        String text = getText().toString();
        int cut = text.lastIndexOf(',');
        List<String> parts = tokens(cut >= 0 ? text.substring(0, cut) : "");
        String frag = fragment();
        if (frag.length() > 0) {
            parts.add(frag);
        }
        ArrayList<String> result = new ArrayList<String>();
        ArrayList<String> pool = new ArrayList<String>(names);
        for (String part : parts) {
            int i = pool.indexOf(part);
            if (i >= 0) {
                pool.set(i, null);
            }
            String number = i >= 0 ? numbers.get(i) : part;
            if (!result.contains(number)) {
                result.add(number);
            }
        }
        return result;
    }

    public int getRecipientCount() {
        return getRecipients().size();
    }

    public boolean isEmpty() {
        return getRecipients().isEmpty();
    }
}
