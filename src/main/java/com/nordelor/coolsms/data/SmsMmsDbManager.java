/*
 * Routes content-provider calls for SMS and MMS data to one of several data sources, identified by
 * the DATA_SRC_ constants. For the private source it rewrites system URIs into the app's own
 * authority, and toPublicUri maps them back. On dual-SIM devices, for the private and game
 * sources, a SIM column in projections or ContentValues is renamed to "sim_id" before the call.
 * Query results are wrapped in MergedCursor, tagged with their source id; queryCombined stacks two
 * sources into one cursor. URIs that are not SMS/MMS pass straight to the ContentResolver, and
 * getLock hands out one monitor object per source for callers that need to serialise work on it.
 */
package com.nordelor.coolsms.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.nordelor.coolsms.AppConstants;
import com.nordelor.coolsms.sim.DualSimUtil;
import com.nordelor.coolsms.util.Loger;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SmsMmsDbManager {
    private static final String TAG = "SmsMmsDbManager";

    /**
     * 常规的消息处理
     */
    public static final int DATA_SRC_DEFAULT = 0;
    private static final Object defaultLock = new Object();


    /**
     * 私密信箱的数据
     */
    public static final int DATA_SRC_PRIVATE = 1;
    private static final Object privateLock = new Object();
    public static final int DATA_SRC_GAME = 2;
    private static final Object gameLock = new Object();

    /**
     * 记录操作到日志
     */
    private static void logOperation(String action, Uri uri) {
        // Runs only when debug logging is on; calls made on the main thread are logged at error
        // level, and all others at verbose.
        if (Loger.isD()) {
            try {
                String threadName = Thread.currentThread().getName();
                if ("main".equals(threadName)) {
                    Loger.e(TAG, threadName + "---" + action + ":" + uri);
                } else {
                    Loger.v(TAG, threadName + "---" + action + ":" + uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断是否为本地原生短信Uri (不含会话)
     */
    private static boolean isLocalSmsUri(Uri uri) {
        // True only for the authority exactly "sms" with a path that does not mention
        // "conversations"; insert uses this to decide whether SmsMmsReceivedMonitor is involved.
        String auth = uri.getAuthority();
        String path = uri.getPath();
        return auth != null
                && auth.equals("sms")
                && path != null
                && !path.contains("conversations");
    }

    /**
     * 判断是否为短信, 彩信的Uri
     */
    public static boolean isSmsMmsUri(Uri uri) {
        String auth = uri.getAuthority();
        // Because contains("sms") matches any authority holding that substring, "mms-sms" and the
        // prefixed sms authorities already pass the first test; plain "mms" and the prefixed mms
        // authority rely on the exact checks.
        return auth != null
                && (auth.contains("sms")
                || auth.equals("mms")
                || auth.equals("mms-sms")
                || auth.contains(AppConstants.AUTHORITY_PREFIX + ".sms")
                || auth.equals(AppConstants.AUTHORITY_PREFIX + ".mms")
                || auth.equals(AppConstants.AUTHORITY_PREFIX + ".mms-sms"));
    }

    private static Uri toPrivateUri(Uri uri) {
        Uri newUri = uri;
        String auth = uri.getAuthority();
        String path = uri.toString();
        if (auth.equals("sms")) {
            path = path.replaceFirst("sms", AppConstants.AUTHORITY_PREFIX + ".sms/private");
        } else if (auth.equals("mms")) {
            path = path.replaceFirst("mms", AppConstants.AUTHORITY_PREFIX + ".mms/private");
        } else if (auth.equals("mms-sms")) {
            path = path.replaceFirst("mms-sms", AppConstants.AUTHORITY_PREFIX + ".mms-sms/private");
        }
        newUri = Uri.parse(path);
        return newUri;
    }

    // 解析出相应模式的Uri
    public static Uri resolveUri(Uri uri, int dataSrc) {
        // Only the private source is rewritten; the default and game sources keep the original
        // URI.
        if (dataSrc == DATA_SRC_PRIVATE) {
            return toPrivateUri(uri);
        }
        return uri;
    }


    // 判断Uri来源于哪个资源库
    public static int getUriSource(Uri uri) {
        // Plain substring checks on the full URI, with "/private/" tested before "/game/". A URI
        // that ends in "/private" with nothing after it does not contain "/private/" and is
        // classed as DATA_SRC_DEFAULT.
        int ret = DATA_SRC_DEFAULT;
        String path = uri.toString();
        if (path.contains("/private/")) {
            ret = DATA_SRC_PRIVATE;
        } else if (path.contains("/game/")) {
            ret = DATA_SRC_GAME;
        }
        return ret;
    }

    /**
     * 从私有的Uri中转换成公开的Uri, 与 toPrivateUri 完全相反
     */
    public static Uri toPublicUri(Uri uri) {
        Uri newUri = uri;
        String auth = uri.getAuthority();
        String path = uri.toString();
        if (auth.equals(AppConstants.AUTHORITY_PREFIX + ".sms")) {
            path = path.replaceFirst(AppConstants.AUTHORITY_PREFIX + ".sms/private", "sms");
        } else if (auth.equals(AppConstants.AUTHORITY_PREFIX + ".mms")) {
            path = path.replaceFirst(AppConstants.AUTHORITY_PREFIX + ".mms/private", "mms");
        } else if (auth.equals(AppConstants.AUTHORITY_PREFIX + ".mms-sms")) {
            path = path.replaceFirst(AppConstants.AUTHORITY_PREFIX + ".mms-sms/private", "mms-sms");
        }
        newUri = Uri.parse(path);
        return newUri;
    }

    /**
     * 查询指定的资源库的数据
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder, int dataSrc) {
        logOperation("query", uri);
        Cursor cursor = null;

        Uri simUri = uri;
        // When the dual-SIM type reports 10, a mms-sms conversations/<id> URI is swapped for the
        // URI returned by Conversation.findThreadId; the private source keeps the original URI.
        if (DualSimUtil.isDualSimSupported()
                && DualSimUtil.getDualSimType() == 10 && dataSrc != DATA_SRC_PRIVATE) {
            UriMatcher mURIs = new UriMatcher(UriMatcher.NO_MATCH);
            mURIs.addURI("mms-sms", "conversations/#", 1);
            int match = mURIs.match(uri);
            if (match == 1) {
                Uri threadUri = Conversation.findThreadId(context, ContentUris
                        .parseId(uri));
                simUri = threadUri;
            }
        }
        try {

            // Non-SMS/MMS URIs are queried as given and returned unwrapped, without a MergedCursor
            // or a source tag.
            if (!isSmsMmsUri(simUri)) {
                return context.getContentResolver().query(simUri, projection, selection, selectionArgs, sortOrder);
            }
            // The caller's projection is cloned, because applySimIdProjection edits the array in
            // place.
            String projection2[] = projection == null
                    ? null
                    : projection.clone();
            if (DualSimUtil.isDualSimSupported()
                    && DualSimUtil.getInstance().getSubIdColumn() != null) {
                // The private and game sources get the same SIM column rewrite, and the default
                // source gets none.
                if (dataSrc == DATA_SRC_PRIVATE){
                    applySimIdProjection(projection2, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }
                if (dataSrc == DATA_SRC_GAME) {
                    applySimIdProjection(projection2, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }
            }

            cursor = context.getContentResolver().query(resolveUri(simUri, dataSrc),
                    projection2,
                    selection,
                    selectionArgs,
                    sortOrder);
            if (cursor == null) {
                return null;
            }
            // Wrapping even a single cursor lets callers read the source through the "dbSrc"
            // column.
            return new MergedCursor(new Cursor[]{cursor}, new int[]{dataSrc});
        } catch (Exception e) {
            // The cursor is closed here so that it is not leaked when an exception is thrown after
            // the query returned.
            if (cursor != null) {
                cursor.close();
            }
            Loger.e(TAG, "Catch a SQLiteException when query: ", e);
        }
        return null;
    }
    
    /**
     * Collects up to three distinct SIM column names, skipping "mode", "sim_id" and any repeat of
     * an earlier name. For example, "x", "x", "y" gives ["x", "y"]. The list is then applied to
     * the projection.
     */
    private static void applySimIdProjection(String[] projection, String subIdStr, String simColStr, String cursorSimColStr) {
        List<String> columnNames = new ArrayList<String>();
        if (subIdStr != null &&
                !subIdStr.equals("mode") &&
                !subIdStr.equals("sim_id")) {
            columnNames.add(subIdStr);

        }
        
        if (simColStr != null && !simColStr.equals("mode") &&
                !simColStr.equals("sim_id") && !simColStr.equals(subIdStr)) {
            columnNames.add(simColStr);
        }
        
        if (cursorSimColStr != null && !cursorSimColStr.equals("mode") &&
                !cursorSimColStr.equals("sim_id") && !cursorSimColStr.equals(subIdStr)
                && !cursorSimColStr.equals(simColStr)) {
            columnNames.add(cursorSimColStr);
        }
        replaceProjectionColumn (projection, columnNames);
    }
    
    /**
     * Replaces the first projection column that exactly matches one of the given names
     * with "sim_id AS name".
     * @param projection
     * @param columnNameList
     */
    private static void  replaceProjectionColumn(String[] projection, List columnNameList) {
        if (projection == null || columnNameList == null) {
            return;
        }
        // The outer loop runs over the projection, so the earliest matching projection entry wins
        // and at most one column is renamed. For example, {"_id", "x"} with ["x"] becomes {"_id",
        // "sim_id AS x"}, and the cursor still exposes the column under its original name.
        for (int i = 0; i < projection.length; i++) {
            for (Object nameToCheck : columnNameList) {
                if (projection[i].equals((String)nameToCheck)) {
                    projection[i] = "sim_id" + " AS " + (String)nameToCheck;
                    return;
                }
            }
        }
        // if no column matches, the projection is left unchanged
     }
    
    /**
     * Picks the candidate names the same way as applySimIdProjection, but moves the value in
     * ContentValues instead of aliasing a column.
     */
    private static void applySimIdValues(ContentValues values, String subIdStr, String simColStr, String cursorSimColStr) {
    	    List<String> columnNames = new ArrayList<String>();
        if (subIdStr != null && !subIdStr.equals("mode") &&
                !subIdStr.equals("sim_id")) {
            columnNames.add(subIdStr);

        }
        
        if (simColStr != null &&
                !simColStr.equals("mode") &&
                !simColStr.equals("sim_id") &&
                !simColStr.equals(subIdStr)) {
            columnNames.add(simColStr);
        }
        
        if (cursorSimColStr != null &&
                !cursorSimColStr.equals("mode") &&
                !cursorSimColStr.equals("sim_id") &&
                !cursorSimColStr.equals(subIdStr) 
                && !cursorSimColStr.equals(simColStr)) {
            columnNames.add(cursorSimColStr);
        }
        moveSimIdValue(values, columnNames);
    }

    private static void moveSimIdValue(ContentValues values, List columnNameList) {
        if (values ==  null || columnNameList == null) {
            return;
        }
        // The first listed key found in values has its value moved to "sim_id" as an integer, and
        // only that one key is moved. For example, {x=1} becomes {sim_id=1}. The caller's
        // ContentValues object is changed directly.
        for (Object name : columnNameList) {
            if (values.containsKey((String)name)) {
                int value = values.getAsInteger((String)name);
                values.remove((String)name);
                values.put("sim_id", value);
                break;
            }
        }
   }
    
    public static Cursor queryCombined(Context context, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int dataSrc1, int dataSrc2) {
        logOperation("combinedQuery", uri);
        Cursor cursor1 = null;
        Cursor cursor2 = null;

        try {
            // Unlike query, a non-SMS/MMS URI returns null here and is not passed on to the
            // resolver.
            if (!isSmsMmsUri(uri)) {
                return null;
            }
            String projection1[] = null;
            String projection2[] = null;
            // Each source gets its own clone, because the two sources may need different SIM
            // column rewrites.
            if (projection != null) {
                projection1 = projection.clone();
                projection2 = projection.clone();
            }
            if (DualSimUtil.isDualSimSupported()
                    && DualSimUtil.getInstance().getSubIdColumn() != null) {
                if (dataSrc1 == DATA_SRC_PRIVATE) {
                    applySimIdProjection(projection1, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }
                if (dataSrc2 == DATA_SRC_PRIVATE) {
                    applySimIdProjection(projection2, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }

                if (dataSrc1 == DATA_SRC_GAME) {
                    applySimIdProjection(projection1, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }
                if (dataSrc2 == DATA_SRC_GAME) {
                    applySimIdProjection(projection2, DualSimUtil.getInstance().getSubIdColumn(),
                            DualSimUtil.getInstance().getSimIdColumn(),
                            DualSimUtil.getInstance().getCursorSimIdColumn());
                }
            }



            cursor1 = context.getContentResolver().query(resolveUri(uri, dataSrc1),
                    projection1,
                    selection,
                    selectionArgs,
                    sortOrder);



            cursor2 = context.getContentResolver().query(resolveUri(uri, dataSrc2),
                    projection2,
                    selection,
                    selectionArgs,
                    sortOrder);

            // In the merged cursor, rows from dataSrc1 come first, followed by rows from dataSrc2.
            // If only one query returned a cursor, that one is wrapped alone with its own source
            // id; if neither did, the result is null.
            if (cursor1 != null && cursor2 != null) {
                Cursor mergedCursor = new MergedCursor(new Cursor[]{cursor1, cursor2},
                        new int[]{dataSrc1, dataSrc2});
                return mergedCursor;
            } else if (cursor1 != null && cursor2 == null) {
                Cursor mergedCursor = new MergedCursor(new Cursor[]{cursor1},
                        new int[]{dataSrc1});
                return mergedCursor;
            } else if (cursor1 == null && cursor2 != null) {
                Cursor mergedCursor = new MergedCursor(new Cursor[]{cursor2},
                        new int[]{dataSrc2});
                return mergedCursor;
            }
            return null;
        } catch (Exception e) {
            // Both cursors are closed if an exception is thrown after either query returned.
            if (cursor1 != null) {
                cursor1.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
            Loger.e(TAG, "Catch a SQLiteException when query: ", e);
        }
        return null;
    }

    public static int update(Context context, Uri uri, ContentValues values, String where,
                             String[] selectionArgs, int dataSrc) {
        logOperation("update", uri);
        int ret = -1;
        try {
            // Non-SMS/MMS URIs are updated as given; SMS/MMS URIs are resolved for the source
            // after the SIM value move. Any exception is logged and the result becomes -1.
            if (!isSmsMmsUri(uri)) {
                ret = context.getContentResolver().update(uri, values, where,
                        selectionArgs);
            } else {

                // applySimIdValues changes the caller's ContentValues before the update is sent.
                if (DualSimUtil.isDualSimSupported()) {
                    if (dataSrc == DATA_SRC_PRIVATE) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                    if (dataSrc == DATA_SRC_GAME) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                }
                ret = context.getContentResolver().update(resolveUri(uri, dataSrc),
                        values, where, selectionArgs);
            }
        } catch (Exception e) {
            Loger.e(TAG, "Catch a SQLiteException when update: ", e);
            ret = -1;
        }
        return ret;
    }

    /**
     * Behaves the same as the overload above, but when isLog is set a failure is also passed to
     * logError, tagged with the source number.
     */
    public static int update(Context context, Uri uri, ContentValues values, String where,
                             String[] selectionArgs, int dataSrc, boolean isLog) {
        logOperation("update", uri);
        int ret = -1;
        try {
            if (!isSmsMmsUri(uri)) {
                ret = context.getContentResolver().update(uri, values, where,
                        selectionArgs);
            } else {

                if (DualSimUtil.isDualSimSupported()) {
                    if (dataSrc == DATA_SRC_PRIVATE) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                    if (dataSrc == DATA_SRC_GAME) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                }
                ret = context.getContentResolver().update(resolveUri(uri, dataSrc),
                        values, where, selectionArgs);
            }
        } catch (Exception e) {
            Loger.e(TAG, "Catch a SQLiteException when update: ", e);
            if (isLog) {
                logError("smsmmsdb" + dataSrc + " update", uri, where, e);
            }
            ret = -1;
        }
        return ret;
    }

    public static int delete(Context context, Uri uri, String where,
                             String[] selectionArgs, int dataSrc) {
        logOperation("delete", uri);
        int ret = -1;
        try {
            // No values are sent, so no SIM column rewrite is needed; only the URI is resolved for
            // the source.
            if (!isSmsMmsUri(uri)) {
                ret = context.getContentResolver().delete(uri, where, selectionArgs);
            } else {
                ret = context.getContentResolver().delete(resolveUri(uri, dataSrc), where, selectionArgs);
            }
        } catch (Exception e) {
            Loger.e(TAG, "Catch a SQLiteException when delete: ", e);
            ret = -1;
        }
        return ret;
    }


    public static Uri insert(Context context, Uri uri, ContentValues values, int dataSrc) {
        logOperation("insert", uri);
        Uri ret = null;
        try {
            if (!isSmsMmsUri(uri)) {
                ret = context.getContentResolver().insert(uri, values);
            } else {

                if (DualSimUtil.isDualSimSupported()) {
                    if (dataSrc == DATA_SRC_PRIVATE) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                    
                    if (dataSrc == DATA_SRC_GAME) {
                        applySimIdValues(values, DualSimUtil.getInstance().getSubIdColumn(),
                                DualSimUtil.getInstance().getSimIdColumn(),
                                DualSimUtil.getInstance().getCursorSimIdColumn());
                    }
                }
                // Only a default-source insert into the local "sms" URI involves the monitor. When
                // the monitor is enabled and active, the insert and onMessageInserted run under
                // its lock, so no other holder of that lock sees the new row before it has been
                // reported.
                if (dataSrc == DATA_SRC_DEFAULT && isLocalSmsUri(uri)) {
                    if (SmsMmsReceivedMonitor.enabled) {
                        if (SmsMmsReceivedMonitor.isActive()) {
                            synchronized (SmsMmsReceivedMonitor.lock) {
                                ret = context.getContentResolver().insert(resolveUri(uri, dataSrc), values);
                                SmsMmsReceivedMonitor.onMessageInserted(ret);
                            }
                        } else {
                            ret = context.getContentResolver().insert(resolveUri(uri, dataSrc), values);
                        }
                    } else {
                        ret = context.getContentResolver().insert(resolveUri(uri, dataSrc), values);
                    }
                } else {
                    ret = context.getContentResolver().insert(resolveUri(uri, dataSrc), values);
                }

            }
        } catch (Exception e) {
            // A failed insert is logged and returns null.
            Loger.e(TAG, "Catch a SQLiteException when insert: ", e);
            ret = null;
        }
        return ret;
    }

    /**
     * 根据Uri获取一个输出流
     *
     * @param context
     * @param uri
     * @param dataSrc
     * @return
     * @throws FileNotFoundException
     */
    public static OutputStream openOutputStream(Context context, Uri uri, int dataSrc) throws FileNotFoundException {
        // FileNotFoundException from the resolver is passed to the caller, unlike the query and
        // update methods, which catch their errors. A null stream is reported only when debug
        // logging is on.
        logOperation("openOutputStream", uri);
        OutputStream out = null;
        if (!isSmsMmsUri(uri)) {
            out = context.getContentResolver().openOutputStream(uri);
        } else {
            out = context.getContentResolver().openOutputStream(resolveUri(uri, dataSrc));
        }
        if (Loger.isD() && out == null) {
            Loger.e(TAG, "Can not open output stream. uri=" + uri + " dataSrc=" + dataSrc);
        }
        return out;
    }


    /**
     * 根据Uri获取一个输入流
     *
     * @param context
     * @param uri
     * @param dataSrc
     * @return
     * @throws FileNotFoundException
     */
    public static InputStream openInputStream(Context context, Uri uri, int dataSrc) throws FileNotFoundException {
        // Mirrors openOutputStream: URIs are resolved the same way, and the same rules apply to
        // exceptions and to a null result.
        logOperation("openInputStream", uri);
        InputStream is = null;
        if (!isSmsMmsUri(uri)) {
            is = context.getContentResolver().openInputStream(uri);
        } else {
            is = context.getContentResolver().openInputStream(resolveUri(uri, dataSrc));
        }
        if (Loger.isD() && is == null) {
            Loger.e(TAG, "Can not open input stream. uri=" + uri + " dataSrc=" + dataSrc);
        }
        return is;
    }

    private static void logError(String event, Uri uri,
                                 String where, Exception e) {
        String mWhere = where;
        String mUri = "";
        if (uri != null) {
            mUri = " Uri:" + uri.toString();
        }
        if (mWhere != null) {
            if (mWhere.length() > 50) {
                mWhere = " where:" + mWhere.substring(0, 50);
            } else {
                mWhere = " where:" + mWhere;
            }
        }
    }

    /** Number of rows matching the selection in the data source; 0 when the query fails. */
    public static int queryCount(Context context, Uri uri, String selection, String[] selectionArgs, int dataSrc) {
        // Projects only "_id" and goes through query, so URI resolution and any SIM projection
        // rewrite for the source apply. The cursor is closed in finally even if getCount throws.
        Cursor c = query(context, uri, new String[] {"_id"}, selection, selectionArgs, null, dataSrc);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Any value other than the private or game source maps to defaultLock.
     */
    public static Object getLock(int dataSrc) {
        if (dataSrc == DATA_SRC_PRIVATE) {
            return privateLock;
        } else if (dataSrc == DATA_SRC_GAME) {
            return gameLock;
        }
        return defaultLock;
    }
}
