/*
 * Keeps one shared registry of LogWriter instances keyed by name and offers a hidden dialog for
 * toggling them. handleTap counts quick taps through a Handler, and once enough arrive it opens a
 * multi-choice list of the registered logs with the enabled ones ticked. On OK, only the logs
 * whose tick changed are enabled or disabled. showLogDialog builds its list once, so the names,
 * the initial ticks and the OK handler all refer to the same log at each position.
 */
package com.nordelor.coolsms.log;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nordelor.coolsms.R;
import com.nordelor.coolsms.ui.FeedbackActivity;
import com.nordelor.coolsms.ui.dialog.CustomAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogManager {

    private static LogManager instance = null;
    /**
     * Creates the instance lazily under synchronization; its constructor registers the built-in
     * logs, so every caller sees the same map.
     */
    public static synchronized LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }
    
    /**
     * Maps getLogName() to the writer, so a second writer with the same name would replace the
     * first.
     */
    private Map logs = new HashMap();

    protected Object lock = new Object();
    
    private int tapCount;
    private Runnable resetTask;
    
    private LogManager() {
        registerLogs();
    }
    
    /**
     * Constructing a writer may already enable it, because the LogWriter constructor enables a log
     * whose directory exists and is writable.
     */
    public void registerLogs() {
        synchronized (lock) {
            DebugLog logWriter = new DebugLog();
            logs.put(logWriter.getLogName(), logWriter);
            CountryLog countryLog = new CountryLog();
            logs.put(countryLog.getLogName(), countryLog);
        }
    }

    /**
     * Returns the HashMap's live values view, not a copy; the lock covers only fetching it, not
     * the caller's later iteration.
     */
    public Collection getLogs() {
        synchronized (lock) {
            return logs.values();
        }
    }

    private void showLogDialog(final Context context, final Handler handler) {
    	CustomAlertDialog dialog = new CustomAlertDialog(context);
        dialog.setTitle(R.string.testmode_manage_dailog_title);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ListView listView = (ListView) inflater.inflate(R.layout.dialog_list_view,
                null);

        Collection logSet = getLogs();

        // Copies the values into a list so positions stay fixed while the dialog is open, since
        // HashMap iteration order is unspecified.
        final List list = new ArrayList();
        Iterator iterator = logSet.iterator();
        while (iterator.hasNext()) {
            LogWriter log = (LogWriter) iterator.next();
            list.add(log);
        }

        int count = list.size();
        String[] items = new String[list.size()];
        Iterator iterator2 = list.iterator();
        int m = 0;
        while (iterator2.hasNext()) {
            LogWriter log = (LogWriter) iterator2.next();
            items[m++] = log.getLogName();
        }
        
        listView.setAdapter(new ArrayAdapter(context,
                R.layout.check_item, items));

        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Snapshot of each log's state when the dialog opened; OK compares the final ticks against
        // it.
        final boolean[] checked = new boolean[count];
        Iterator iterator3 = list.iterator();
        int i = 0;
        while (iterator3.hasNext()) {
            LogWriter log = (LogWriter) iterator3.next();
            checked[i] = log.isEnabled();
            listView.setItemChecked(i, checked[i]);
            i++;
        }

        dialog.setCustomView(listView);

        dialog.setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
    					public void onClick(DialogInterface dialog, int which) {
                        CustomAlertDialog alertDialog = (CustomAlertDialog) dialog;
                        ListView listView = (ListView) alertDialog
                                .getCustomView();
                        SparseBooleanArray booleanArray = listView
                                .getCheckedItemPositions();
                        for (int i = 0; i < booleanArray.size(); i++) {
                            boolean check = booleanArray.get(i);
                            // Only a changed tick calls enable or disable, which matters because
                            // disable deletes the log's directory.
                            if (check != checked[i]) {
                                LogWriter log = (LogWriter) list
                                        .get(i);
                                if (check) {
                                    log.enable();
                                } else {
                                    log.disable();
                                }
                            }
                        }
                        handler.post(new Runnable() {

                            @Override
    								public void run() {
                                if (context instanceof FeedbackActivity) {
                                }
                            }
                        });
                    }
                });
        dialog.setNegativeButton(context.getString(R.string.cancel), null);
        dialog.show();
    }
    
    /**
     * Each tap within 600 ms of the previous one raises tapCount, and a longer gap lets resetTask
     * clear it. For example, five quick taps bring the count to 5; the sixth tap sees tapCount >=
     * 5, cancels the pending reset, zeroes the count and opens the dialog.
     */
    public void handleTap(Context context, Handler handler) {
        if (tapCount >= 5) {
            if (null != resetTask) {
                // removeCallbacks only cancels runnables queued on this handler, so the same
                // handler has to be passed on every tap.
                handler.removeCallbacks(resetTask);
            }
            tapCount = 0;
            showLogDialog(context, handler);
            
        } else {
            tapCount++;
            
            if (null == resetTask) {
                // Created once and reused, so removeCallbacks can find the instance posted
                // earlier.
                resetTask = new Runnable() {
                    
                    @Override
                    public void run() {
                        tapCount = 0;
                    }
                };
            } else {
                handler.removeCallbacks(resetTask);
            }
            
            handler.postDelayed(resetTask, 600);
        }
    }
}
