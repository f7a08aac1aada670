/*
 * Defines the on-device SQLite schema for SMS interception: one database file at version 1 with
 * four tables for keyword filters, number prefixes, whitelisted numbers and intercepted messages.
 * SQLiteOpenHelper calls onCreate only when the file does not yet exist, and it runs the four
 * CREATE TABLE statements in turn. The table-name constants are package-visible so the manager
 * addresses the same tables. Each table has an integer _id primary key and three spare TEXT
 * columns, data1 to data3.
 */
package com.nordelor.coolsms.smsinterception;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmsInterceptionDbHelper extends SQLiteOpenHelper {
    /**
     * Table names shared with SmsInterceptionManager, which queries and writes rows through these
     * constants rather than literal strings.
     */
    final static String KEYWORD = "keyword";
    final static String NUMBER_PREFIX = "number_prefix";
    final static String WHITELIST = "whitelist";
    final static String INTERCEPTED_SMS = "intercepted_sms";
    
    public SmsInterceptionDbHelper(Context context) {
        // A null cursor factory selects the default one. Version 1 decides which callback
        // SQLiteOpenHelper runs: raising it sends existing databases through onUpgrade instead of
        // onCreate.
        super(context, "sms_interception.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables have no foreign keys, so their order does not matter, and IF NOT EXISTS in
        // each statement makes a repeated call harmless.
        createKeywordTable(db);
        createNumberPrefixTable(db);
        createWhitelistTable(db);
        createInterceptedSmsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
    
    private void createKeywordTable(SQLiteDatabase db) {
        StringBuilder keywordCreateStrBuilder = new StringBuilder();
        // Builds CREATE TABLE IF NOT EXISTS keyword(_id INTEGER PRIMARY KEY,keyword TEXT,data1
        // TEXT,data2 TEXT,data3 TEXT).
        keywordCreateStrBuilder.append("CREATE TABLE IF NOT EXISTS ").append(KEYWORD).append("(")
            .append("_id").append(" INTEGER").append(" PRIMARY KEY,")
            .append("keyword").append(" TEXT").append(",")
            .append("data1").append(" TEXT").append(",")
            .append("data2").append(" TEXT").append(",")
            .append("data3").append(" TEXT").append(")");
        String createKeywordTableStatement = keywordCreateStrBuilder.toString();
        db.execSQL(createKeywordTableStatement);
    }
    
    private void createNumberPrefixTable(SQLiteDatabase db) {
        StringBuilder numberPrefixCreateStrBuilder = new StringBuilder();
        numberPrefixCreateStrBuilder.append("CREATE TABLE IF NOT EXISTS ").append(NUMBER_PREFIX).append("(")
            .append("_id").append(" INTEGER").append(" PRIMARY KEY,")
            .append("prefix").append(" TEXT").append(",")
            .append("data1").append(" TEXT").append(",")
            .append("data2").append(" TEXT").append(",")
            .append("data3").append(" TEXT").append(")");
        String createNumberPrefixTableStatement = numberPrefixCreateStrBuilder.toString();
        db.execSQL(createNumberPrefixTableStatement);
    }
    
    private void createWhitelistTable(SQLiteDatabase db) {
        StringBuilder whitelistCreateStrBuilder = new StringBuilder();
        // data1 holds the display name of a whitelisted number. Its unquoted default Num gives
        // rows inserted without a name the same placeholder that loadWhitelist and
        // addWhitelistNumber substitute for an empty name.
        whitelistCreateStrBuilder.append("CREATE TABLE IF NOT EXISTS ").append(WHITELIST).append("(")
            .append("_id").append(" INTEGER").append(" PRIMARY KEY,")
            .append("number").append(" TEXT").append(",")
            .append("data1").append(" TEXT").append(" DEFAULT ").append("Num")
            .append(" ,").append("data2").append(" TEXT").append(",")
            .append("data3").append(" TEXT").append(")");
        String createWhitelistTableStatement = whitelistCreateStrBuilder.toString();
        db.execSQL(createWhitelistTableStatement);
    }
    
    private void createInterceptedSmsTable(SQLiteDatabase db) {
        StringBuilder interceptedSmsCreateStrBuilder = new StringBuilder();
        // date is an INTEGER because the manager stores millisecond timestamps there. read and
        // seen hold 0 or 1 flags. reason and reason_value record which rule matched, for example
        // keyword plus the keyword text.
        interceptedSmsCreateStrBuilder.append("CREATE TABLE IF NOT EXISTS ").append(INTERCEPTED_SMS).append("(")
            .append("_id").append(" INTEGER").append(" PRIMARY KEY,")
            .append("address").append(" TEXT").append(",")
            .append("subject").append(" TEXT").append(",")
            .append("body").append(" TEXT").append(",")
            .append("date").append(" INTEGER").append(",")
            .append("protocol").append(" INTEGER").append(",")
            .append("type").append(" TEXT").append(",")
            .append("sim_id").append(" INTEGER").append(",")
            .append("service_center").append(" TEXT").append(",")
            .append("reply_path_present").append(" INTEGER").append(",")
            .append("read").append(" INTEGER").append(",")
            .append("seen").append(" INTEGER").append(",")
            .append("reason").append(" TEXT").append(",")
            .append("reason_value").append(" TEXT").append(",")
            .append("data1").append(" TEXT").append(",")
            .append("data2").append(" TEXT").append(",")
            .append("data3").append(" TEXT").append(")");
        String createInterceptedSmsTableStatement = interceptedSmsCreateStrBuilder.toString();
        db.execSQL(createInterceptedSmsTableStatement);
    }

}
