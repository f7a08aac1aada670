/*
 * Keeps one shared list of saved common phrases and shows it in a custom dialog, where picking a
 * phrase hands it to the caller's select listener. Building the singleton starts a background read
 * of table "CommonPhraseTable". The first completed load, posted to the main thread, replaces the
 * dialog's progress view with the list and sets loaded; until then show() displays the progress
 * view. setPhrases swaps the in-memory list and deletes every row, and onDeleteComplete then
 * inserts each phrase again. The list, the select callback and the query handler are static and
 * shared by the loader, the adapters and the handler callbacks.
 */
package com.nordelor.coolsms.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nordelor.coolsms.MmsApp;
import com.nordelor.coolsms.R;
import com.nordelor.coolsms.data.MmsDBHandler;
import com.nordelor.coolsms.data.MessagingDbHelper;
import com.nordelor.coolsms.privacy.MExternalizable;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;
import com.nordelor.coolsms.util.ThreadExecutors;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public final class CommonPhraseManager {
    /**
     * Externalizable phrase entry; the text is written before resId, and readExternal must read
     * them back in that same order.
     */
    public static final class Phrase implements MExternalizable {
        /**
         * Index into the commonPhrase string array; getPhrases uses it to replace text whenever it
         * lies between 0 and the array length minus one, and it stays 0 when the column is absent.
         */
        public int resId;
        public CharSequence text;
        
        public Phrase() {
            text = "";
        }
        @Override
        public String toString() {
            // Gives an empty string for null text, so views bound through toString never show
            // "null".
            return null != text ? text.toString() : "";
        }
        
        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            text = (CharSequence) in.readObject();
            resId = in.readInt();
        }
        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(text);
            out.writeInt(resId);
        }
        
    }

    /**
     * Created lazily by getInstance; creating it is what starts the first load.
     */
    private static CommonPhraseManager instance = null;
    private Context context;
    /**
     * Static and created only once in init; its constructor also fills the context field that the
     * loader and getPhrases read.
     */
    private static QueryHandler queryHandler;// 查数据队列
    private LoadListener loadListener;// 完成监听
    /**
     * Static list object, cleared and refilled in place by loads, so adapters already holding it
     * see the new rows.
     */
    private static ArrayList phrases;//已保存的常用语
    /**
     * Set on the main thread after the first load has shown the list; show() reads it to choose
     * between the list and the progress view.
     */
    private boolean loaded;// 是否完成
    /**
     * Stored by show() and returned by getMode; no other code here reads it.
     */
    private int mode = 0;
    
    public interface PhraseSelectListener {
        void onPhraseSelected(Phrase phrase);
        
    }
    
    public interface LoadListener {
        void OnReadComplete(ArrayList phrases);        
    }
    
    /**
     * Static, and set to null after every selection, so each show() call delivers at most one
     * phrase to its caller.
     */
    private static PhraseSelectListener selectCallback;
    private CustomAlertDialog dialog;
    private LayoutInflater inflater;
    private View progressView;
    
    /**
     * Private so getInstance controls creation; init runs the database read right away.
     */
    private CommonPhraseManager() {
        init();
    }
    
    /**
     * Synchronized so two threads calling at the same time cannot create two managers and start
     * two loads.
     */
    public static synchronized CommonPhraseManager getInstance() {
        if (null == instance) {
            instance = new CommonPhraseManager();
        }
        return instance;
    }
    
    public int getMode() {
        return mode;
    }
    
    /**
     * @function 显示常用语弹出框
     */
    public void show(CharSequence title, Context context, PhraseSelectListener callback, int mode) {
        // Every call overwrites the mode, the callback and the dialog reference, so only the most
        // recent caller receives a selection.
        this.mode = mode;
        selectCallback = callback;
        dialog = null;
        dialog = new CustomAlertDialog(context);
        // Clears dialog and inflater on dismissal, so a later load completion or refreshList finds
        // no dialog and leaves it alone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(null != CommonPhraseManager.this.dialog) {
                    CommonPhraseManager.this.dialog = null;
                 }
                 if(null != inflater) {
                     inflater = null;
                 }
            }
        });
        dialog.setTitle(title);
        // The inflater is reset on dismissal, so the next show() takes a fresh one from that
        // call's context.
        if (inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        // When rows are already loaded the list is built now; otherwise the load's main-thread
        // post removes progressView and calls showPhraseList.
        if (loaded) {
            showPhraseList();
        } else {
            progressView = inflater.inflate(R.layout.progressbar_layout, null, false);
            dialog.setCustomView(progressView);
            // The title is shown with the progress view only; showPhraseList hides it because the
            // list layout carries its own title view.
            dialog.showTitle();
        }
        dialog.show();        
    }
    
    /**
     * @function 显示常用语列表
     */
    private void showPhraseList() {
        // Can be reached from load completion after the user has closed the dialog; with no dialog
        // there is nothing to build.
        if (dialog != null) {
            dialog.hideTitle();
            View view = inflater.inflate(R.layout.list_view_with_custom_title, null, false);
            TextView titleName = (TextView) view.findViewById(R.id.title_name);
            // Copies the dialog title into the layout's own header, since the dialog title itself
            // is hidden.
            titleName.setText(dialog.getTitle());
            TextView editView = (TextView) view.findViewById(R.id.edit);
            TextView cancelView = (TextView) view.findViewById(R.id.cancel);
            editView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the dialog's context when a dialog exists and falls back to the
                    // application context otherwise.
                    Context context = null;
                    if(null != dialog) {
                        context = dialog.getContext();
                    }
                    if(null == context) {
                        context = MmsApp.getApplication().getApplicationContext();
                    }
                    
                    Intent in = new Intent(context, QuickTextEditActivity.class);
                    context.startActivity(in);
                }
            });
            cancelView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(null != dialog) {
                        dialog.dismiss();
                    }
                }
            });
            ListView phraseList = (ListView) view.findViewById(R.id.dialog_list_View);
            // Rows report clicks through this listener: it closes the dialog, forwards the phrase,
            // then clears the callback so it fires once.
            PhraseSelectListener listener = new PhraseSelectListener() {
                @Override
                public void onPhraseSelected(Phrase phrase) {
                    dismissDialog();
                    if (selectCallback != null) {
                        selectCallback.onPhraseSelected(phrase);
                    }
                    selectCallback = null;
                }
            };
            // getPhrases resolves resource texts before the adapter sees them; the adapter keeps
            // the same list object as the static field.
            phraseList.setAdapter(new PhraseAdapter(context, getPhrases(), listener));
            dialog.setCustomView(view);
            phraseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {
                    dismissDialog();
                    // The bounds check skips positions that are outside the list, for example
                    // after a reload has shrunk it.
                    if (selectCallback != null && position >= 0 && position < phrases.size()) {
                        Phrase p = (Phrase)phrases.get(position);
                        selectCallback.onPhraseSelected(p);
                    }
                    selectCallback = null;
                }
            });
            // With no saved phrases the editor activity opens at once so the user can add some,
            // while the dialog stays open behind it.
            if (phrases.size() == 0) {
                Context context = dialog.getContext();
                if(null == context) {
                    context = MmsApp.getApplication().getApplicationContext();
                }
                
                Intent i = new Intent(context, QuickTextEditActivity.class);
                context.startActivity(i);
            }
        }
    }
    
    /**
     * @fuction 取消对话框
     */
    private void dismissDialog() {
        // Guarded so repeated calls from the several click paths dismiss only once; clearing
        // inflater matches the dismiss listener.
        if(null != dialog) {
            dialog.dismiss();
            dialog = null;
            inflater = null;
        }
    }
    
    public void show(int title, Context context, PhraseSelectListener callback, int mode) {
        // Resolves the string resource to text and delegates to the CharSequence overload.
        show(context.getResources().getText(title), context, callback, mode);
    }
    
    /**
     * @function 刷新常用语列表
     */
    public void refreshList() {
        if (dialog != null) {
            // Returns null while the progress view is shown, because only the list layout holds
            // this view, so nothing is refreshed then.
            ListView phraseList = (ListView) dialog.findViewById(R.id.dialog_list_View);
            if(null != phraseList) {
                PhraseSelectListener listener = new PhraseSelectListener() {
                    @Override
                    public void onPhraseSelected(Phrase phrase) {
                        dismissDialog();
                        if (selectCallback != null) {
                            selectCallback.onPhraseSelected(phrase);
                        }
                        selectCallback = null;
                    }
                };
                phraseList.setAdapter(new PhraseAdapter(context, getPhrases(), listener));
                // Unlike showPhraseList, an empty list here closes the dialog instead of opening
                // the editor.
                if (phrases.size() == 0) {
                    dismissDialog();
                }
            }
        }
    }
    
    /**
     * @function 初始化常用语功能
     */
    private void init() {
        // queryHandler must be built before loadPhrases, because its constructor assigns the
        // context the loader thread uses.
        phrases = new ArrayList();
        if (queryHandler == null) {
            queryHandler = new QueryHandler(MmsApp.getApplication());
        }
        loaded = false;
        loadPhrases();        
    }
    
    /**
     * @function 加载常用语
     */
    private void loadPhrases() {
        Runnable loadThread = new Runnable() {
            @Override
            public void run() {
                // Comments give projection positions, but the rows are read by column name through
                // getColumnIndex.
                String[] PHRASE_PROJECTION = new String[] {
                        "_id",// 0
                        "content",// 1
                        "resId",// 2
                };
                
                Cursor cursor = null;
                MessagingDbHelper helper = null;
                try {
                    helper = new MessagingDbHelper(context);
                    SQLiteDatabase db = helper.getReadableDatabase();
                    cursor = db.query("CommonPhraseTable", PHRASE_PROJECTION, null, null, null, null, null);
                    cursor.getCount();
                    // Clears the shared list in place rather than replacing it, so existing
                    // references stay valid.
                    if(null != phrases) {
                        phrases.clear();
                    }

                    if ((cursor != null) && cursor.moveToFirst()) {
                        int contentIdx=cursor.getColumnIndex("content");
                        int resIdx = cursor.getColumnIndex("resId");
                        do {
                            Phrase p = new Phrase();
                            // A missing column leaves the constructor defaults: resId 0 and empty
                            // text.
                            if(resIdx >= 0) {
                                p.resId = cursor.getInt(resIdx);
                            }
                            if(contentIdx >= 0){
                                p.text = cursor.getString(contentIdx);
                            }
                            phrases.add(p);
                        } while (cursor.moveToNext());
                    }
                    
                    if(null != cursor) {
                        cursor.close();
                    }
                    
                    // Dialog and view work is posted to the main looper, because this code runs on
                    // the executor thread.
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first completion swaps the progress view for the list;
                            // every completion still notifies loadListener.
                            if (!loaded) {
                                if(null != dialog) {
                                    dialog.removeCustomView(progressView);
                                }
                                showPhraseList();
                                loaded = true;
                            }
                            if(null != loadListener) {
                                loadListener.OnReadComplete(phrases);
                            }
                        }
                    });
                } catch (Throwable t) {
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                    if (null != helper) {
                        helper.close();
                    }
                }
            }
        };

        // Hands the load to the shared executor, so the constructor returns before any rows are
        // read.
        ThreadExecutors.getInstance().execute(loadThread, 1);
    }
    
    /**
     * @function 写数据库
     */
    private void addPhrase(Phrase words) {
        if(null == words) {
            return;
        }

        ContentValues v = new ContentValues();
        // Null or empty text writes no row; for example a list of three phrases with one empty
        // text gives two inserts.
        if(null != words.text && !words.text.equals("")) {
            v.put("content", words.text.toString());
            v.put("resId", words.resId);
            // Uses the same token as the delete; the handler callbacks here do not branch on the
            // token.
            queryHandler.startInsert("CommonPhraseTable", 4352, v);
        }
    }
    
    /**
     * @function 返回常用语数组
     */
    public ArrayList getPhrases() {
        Resources resources = context.getResources();
        // Example: with five array entries, resId 2 takes commonPhrases[2] while resId 7 keeps the
        // stored text; resource text wins over the stored content.
        CharSequence[] commonPhrases = resources.getTextArray(R.array.commonPhrase);
        for (int i = 0; i < phrases.size(); i++) {
            if (phrases.get(i) != null) {
                int resId = ((Phrase)phrases.get(i)).resId;
                if (resId >= 0 && resId < commonPhrases.length) {
                    ((Phrase)phrases.get(i)).text = commonPhrases[resId];
                }
            }
        }
        return phrases;
    }
    
    /**
     * @function 保存常用语数据
     */
    public void setPhrases(ArrayList words) {
        // Saving is delete-then-insert: all rows are removed here and onDeleteComplete inserts
        // each phrase from the new list.
        this.phrases = words;
        
        queryHandler.startDelete("CommonPhraseTable", 4352, null, null);
    }
        
    /**
     * @function 完成监听接口实现方法
     */
    public void setLoadListener(LoadListener listener) {
        // The listener is called on the main thread after each load, with the shared list.
        loadListener = listener;
    }
    
    /**
     * @return 是否完成数据加载    
     */
    public boolean isLoaded() {
        return loaded;
    }
    
    /**
     * Inner class that binds one radio button and text row per phrase and reports the tapped
     * phrase to its listener.
     */
    class PhraseAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private PhraseSelectListener selectCallback;
        
        private ArrayList phrases;
        
        public PhraseAdapter(Context context, ArrayList phrases, PhraseSelectListener callback) {
            this.context = context;
            this.phrases = phrases;
            this.selectCallback = callback;
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            // A null list shows zero rows.
            return null == phrases ? 0 : phrases.size();
        }
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                // A recycled row already holds its ViewHolder in its tag, so findViewById runs
                // only for newly inflated rows.
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.commonphraseitem, null);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.desk_setting_dialog_item_radiobtn);
                holder.phraseText = (TextView) convertView.findViewById(R.id.phrase);
                convertView.setTag(holder);
            }
            final View view = convertView;
            // Set on every bind because a recycled row may now show another position; it checks
            // the radio, then reports the phrase at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioButton radioButton = (RadioButton) view.findViewById(R.id.desk_setting_dialog_item_radiobtn);
                    radioButton.setChecked(true);

                    if (selectCallback != null) {
                        selectCallback.onPhraseSelected((Phrase) phrases.get(position));
                    }
                }
            });
            // Cleared on each bind since a recycled row may still carry a checked state.
            holder.radioButton.setChecked(false);
            holder.phraseText.setText(((Phrase) phrases.get(position)).text);
            return convertView;
        }
        
        class ViewHolder {
            TextView phraseText;
            RadioButton radioButton;
        }
    }
    
    /**
     * Database handler whose constructor also sets the outer context, so context is the
     * application object passed in from init.
     */
    private final class QueryHandler extends MmsDBHandler {
        public QueryHandler(Context context) {
            super(context);
            CommonPhraseManager.this.context = context;
        }
        
        @Override
        protected void onQueryComplete(int token, Cursor cursor) {            
            // Refills the shared list the same way loadPhrases does and runs the same first-time
            // swap from progress view to list.
            if(null != phrases) {
                phrases.clear();
            }
            
            if ((cursor != null) && cursor.moveToFirst()) {
                int contentIdx = cursor.getColumnIndex("content");
                int resIdx = cursor.getColumnIndex("resId");
                do {
                    Phrase p = new Phrase();
                    if(resIdx >= 0) {
                        p.resId = cursor.getInt(resIdx);
                    }
                    
                    if(contentIdx >= 0) {
                        p.text = cursor.getString(contentIdx);
                    }
                    
                    phrases.add(p);
                } while (cursor.moveToNext());
            }
            
            if(null != cursor) {
                cursor.close();
            }
            
            // Closes the database after each completed operation.
            if(null != queryHandler) {
                queryHandler.closeDb();
            }
            
            if (!loaded) {
                if (dialog != null) {
                    dialog.removeCustomView(progressView);
                }
                showPhraseList();
                loaded = true;
            }
            if(null != loadListener) {
                loadListener.OnReadComplete(phrases);
            }
        }
        
        @Override
        protected void onDeleteComplete(int token, int result) {
            super.onDeleteComplete(token, result);
            
            // Runs after the delete from setPhrases finishes and inserts every phrase through
            // addPhrase, which drops empty texts.
            int size = null == phrases ? 0 : phrases.size();
            for(int i = 0; i < size; i++) {
                addPhrase((Phrase) phrases.get(i));
            }
            
            if(null != queryHandler) {
                queryHandler.closeDb();
            }
        }
        
        @Override
        protected void onInsertComplete(int token, long insertRowId) {
            super.onInsertComplete(token, insertRowId);
            
            // Closes the database after each single insert finishes.
            if(null != queryHandler) {
                queryHandler.closeDb();
            }
        }
    }
}
