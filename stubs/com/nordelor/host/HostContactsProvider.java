/*
 * Host stand-in (not part of the app): replaces the platform's Contacts provider (authority
 * "com.android.contacts"), which Robolectric lacks: contacts, contacts/#, contacts/filter/*,
 * contacts/#/photo, contacts/as_vcard/* and as_multi_vcard/* (vCard export), profile, raw_contacts (with account_name/account_type query parameters),
 * raw_contacts/#/data, data, data/phones (Phone.CONTENT_URI) with its filter, data/emails with its
 * filter, phone_lookup/NUMBER (numbers matched loosely, as PHONE_NUMBERS_EQUAL does), groups; and,
 * registered a second time under authority "contacts", the reads of the pre-2.0 API
 * (android.provider.Contacts: people, people/#, people/#/phones, phones, phones/#).
 * Rows live in an app-private SQLite file; each raw contact gets its own aggregate contact, whose
 * display_name and has_phone_number follow its data rows. Registered only by tests
 * (src/test/java/com/nordelor/host/HostSetup.java).
 */
package com.nordelor.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HostContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    static final String NAME_TYPE = "vnd.android.cursor.item/name";
    static final String PHONE_TYPE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL_TYPE = "vnd.android.cursor.item/email_v2";
    static final String PHOTO_TYPE = "vnd.android.cursor.item/photo";

    private static final int CONTACTS = 0, CONTACT = 1, CONTACTS_FILTER = 2, CONTACT_PHOTO = 3, PROFILE = 4,
            RAW_CONTACTS = 5, RAW_CONTACT = 6, RAW_CONTACT_DATA = 7, DATA = 8, DATA_ID = 9, PHONES = 10,
            PHONE_ID = 11, PHONES_FILTER = 12, EMAILS = 13, EMAIL_ID = 14, EMAILS_FILTER = 15,
            PHONE_LOOKUP = 16, GROUPS = 17, GROUP = 18, CONTACT_DATA = 19, EMAILS_LOOKUP = 20,
            LEGACY_PEOPLE = 21, LEGACY_PERSON = 22, LEGACY_PHONES = 23, LEGACY_PHONE = 24, LEGACY_PERSON_PHONES = 25,
            AS_VCARD = 26;
    /** The platform serves the pre-2.0 contacts API (android.provider.Contacts) under this authority. */
    public static final String LEGACY_AUTHORITY = "contacts";
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/as_vcard/*", AS_VCARD);
        MATCHER.addURI(AUTHORITY, "contacts/as_multi_vcard/*", AS_VCARD);
        MATCHER.addURI(AUTHORITY, "profile", PROFILE);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONE_ID);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/#", EMAIL_ID);
        MATCHER.addURI(AUTHORITY, "data/emails/lookup/*", EMAILS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "data/emails/filter", EMAILS_FILTER);
        MATCHER.addURI(AUTHORITY, "data/emails/filter/*", EMAILS_FILTER);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUP);
        MATCHER.addURI(LEGACY_AUTHORITY, "people", LEGACY_PEOPLE);
        MATCHER.addURI(LEGACY_AUTHORITY, "people/#", LEGACY_PERSON);
        MATCHER.addURI(LEGACY_AUTHORITY, "people/#/phones", LEGACY_PERSON_PHONES);
        MATCHER.addURI(LEGACY_AUTHORITY, "phones", LEGACY_PHONES);
        MATCHER.addURI(LEGACY_AUTHORITY, "phones/#", LEGACY_PHONE);
    }

    private static final String CONTACT_COLUMNS = "_id, display_name, display_name_alt, display_name_source,"
            + " sort_key, sort_key_alt, photo_id, photo_file_id, photo_uri, photo_thumb_uri, lookup, starred,"
            + " has_phone_number, times_contacted, last_time_contacted, in_visible_group, in_default_directory,"
            + " custom_ringtone, send_to_voicemail, is_user_profile, contact_last_updated_timestamp, pinned";

    private static final class Db extends SQLiteOpenHelper {
        Db(Context context) {
            super(context, "host_contacts2.db", null, 1);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            HostSql.registerFunctions(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                    + " display_name_alt TEXT, display_name_source INTEGER DEFAULT 0, sort_key TEXT, sort_key_alt TEXT,"
                    + " photo_id INTEGER, photo_file_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT,"
                    + " starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                    + " last_time_contacted INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1,"
                    + " in_default_directory INTEGER DEFAULT 1, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
                    + " is_user_profile INTEGER DEFAULT 0, contact_last_updated_timestamp INTEGER, pinned INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                    + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
                    + " starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0,"
                    + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, aggregation_mode INTEGER DEFAULT 0,"
                    + " is_user_profile INTEGER DEFAULT 0)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0,"
                    + " is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
            for (int i = 1; i <= 15; i++) {
                data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
            }
            for (int i = 1; i <= 4; i++) {
                data.append(", data_sync").append(i).append(" TEXT");
            }
            db.execSQL(data.append(")").toString());
            db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                    + " system_id TEXT, account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
                    + " group_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0,"
                    + " favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0, res_package TEXT)");
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                    + " raw_contacts.sourceid AS sourceid, raw_contacts.version AS version,"
                    + " contacts.display_name AS display_name, contacts.display_name_alt AS display_name_alt,"
                    + " contacts.display_name_source AS display_name_source, contacts.sort_key AS sort_key,"
                    + " contacts.sort_key_alt AS sort_key_alt, contacts.photo_id AS photo_id,"
                    + " contacts.photo_file_id AS photo_file_id, contacts.photo_uri AS photo_uri,"
                    + " contacts.photo_thumb_uri AS photo_thumb_uri, contacts.lookup AS lookup,"
                    + " contacts.starred AS starred, contacts.has_phone_number AS has_phone_number,"
                    + " contacts.times_contacted AS times_contacted, contacts.last_time_contacted AS last_time_contacted,"
                    + " contacts.in_visible_group AS in_visible_group, contacts.custom_ringtone AS custom_ringtone,"
                    + " contacts.send_to_voicemail AS send_to_voicemail, contacts.is_user_profile AS is_user_profile,"
                    + " contacts.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                    + " data.data1 AS number, data.data2 AS type, data.data3 AS label, data.data4 AS normalized_number"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0");
            // The pre-2.0 API: a person is a raw contact, a phone a phone data row.
            String phone = "mimetype = '" + PHONE_TYPE + "'";
            String primary = "(SELECT %s FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = '%s'"
                    + " ORDER BY is_primary DESC, _id LIMIT 1)";
            // notes, phonetic_name, primary_organization and number_key are always NULL here, and
            // photo_version is always 0; the platform's legacy people view fills them from the
            // contact's own rows.
            db.execSQL("CREATE VIEW view_legacy_people AS SELECT raw_contacts._id AS _id,"
                    + " raw_contacts.display_name AS name, raw_contacts.display_name AS display_name, NULL AS notes,"
                    + " raw_contacts.times_contacted AS times_contacted,"
                    + " raw_contacts.last_time_contacted AS last_time_contacted, raw_contacts.starred AS starred,"
                    + " raw_contacts.custom_ringtone AS custom_ringtone,"
                    + " raw_contacts.send_to_voicemail AS send_to_voicemail, NULL AS phonetic_name,"
                    + String.format(primary, "_id", PHONE_TYPE) + " AS primary_phone,"
                    + String.format(primary, "_id", EMAIL_TYPE) + " AS primary_email, NULL AS primary_organization,"
                    + " 0 AS photo_version, " + String.format(primary, "data1", PHONE_TYPE) + " AS number,"
                    + " NULL AS number_key, " + String.format(primary, "data2", PHONE_TYPE) + " AS type,"
                    + String.format(primary, "data3", PHONE_TYPE) + " AS label"
                    + " FROM raw_contacts WHERE deleted = 0");
            db.execSQL("CREATE VIEW view_legacy_phones AS SELECT data._id AS _id, data.raw_contact_id AS person,"
                    + " data.is_primary AS isprimary, data.data1 AS number, NULL AS number_key, data.data2 AS type,"
                    + " data.data3 AS label, raw_contacts.display_name AS name,"
                    + " raw_contacts.display_name AS display_name, raw_contacts.starred AS starred,"
                    + " raw_contacts.times_contacted AS times_contacted, raw_contacts.custom_ringtone AS custom_ringtone"
                    + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                    + " WHERE raw_contacts.deleted = 0 AND data." + phone);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static final Map<String, Db> INSTANCES = new HashMap<>();

    private Db helper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        String path = context.getDatabasePath("host_contacts2.db").getAbsolutePath();
        synchronized (INSTANCES) {
            helper = INSTANCES.get(path);
            if (helper == null) {
                helper = new Db(context);
                INSTANCES.put(path, helper);
            }
        }
        return true;
    }

    private static String filterText(Uri uri) {
        return uri.getPathSegments().size() > 3 || (uri.getPathSegments().size() > 2
                && "contacts".equals(uri.getPathSegments().get(0))) ? uri.getLastPathSegment() : "";
    }

    /** Rows whose name starts a word with the text, or whose number holds its digits. */
    private static String nameOrNumberFilter(String text, boolean numbers) {
        String prefix = DatabaseUtils.sqlEscapeString(text + "%");
        String word = DatabaseUtils.sqlEscapeString("% " + text + "%");
        String where = "display_name LIKE " + prefix + " OR display_name LIKE " + word;
        String digits = HostSql.digits(text);
        if (numbers && !TextUtils.isEmpty(digits)) {
            where += " OR HOST_DIGITS(data1) LIKE " + DatabaseUtils.sqlEscapeString("%" + digits + "%");
        } else if (!numbers) {
            where += " OR data1 LIKE " + prefix;
        }
        return "(" + where + ")";
    }

    /**
     * contacts/as_vcard/KEY and contacts/as_multi_vcard/KEY1:KEY2: the contacts of those lookup keys
     * as vCard 3.0 text (name and phone numbers), as the platform exports them.
     */
    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        if (MATCHER.match(uri) != AS_VCARD) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
        StringBuilder vcf = new StringBuilder();
        SQLiteDatabase db = helper.getReadableDatabase();
        for (String key : uri.getLastPathSegment().split(":")) {
            Cursor c = db.rawQuery("SELECT _id, display_name FROM contacts WHERE lookup = ?", new String[] {key});
            try {
                if (!c.moveToFirst()) {
                    continue;
                }
                // Each contact gets only an FN line and one TEL line per phone row, typed CELL
                // whatever data2 holds; the platform's export also writes the structured name,
                // emails and other rows, and gives each number its own type.
                vcf.append("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:").append(c.getString(1)).append("\r\n");
                Cursor p = db.rawQuery("SELECT data1 FROM data WHERE mimetype = ? AND raw_contact_id IN"
                        + " (SELECT _id FROM raw_contacts WHERE contact_id = ?)",
                        new String[] {PHONE_TYPE, c.getString(0)});
                while (p.moveToNext()) {
                    vcf.append("TEL;TYPE=CELL:").append(p.getString(0)).append("\r\n");
                }
                p.close();
                vcf.append("END:VCARD\r\n");
            } finally {
                c.close();
            }
        }
        try {
            java.io.File file = java.io.File.createTempFile("host", ".vcf", getContext().getCacheDir());
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            out.write(vcf.toString().getBytes("UTF-8"));
            out.close();
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (java.io.IOException e) {
            throw new java.io.FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        selection = HostSql.rewrite(selection);
        String table;
        String where;
        switch (match) {
            case CONTACTS:
                table = "contacts";
                where = "is_user_profile = 0";
                break;
            case CONTACT:
                table = "contacts";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case CONTACTS_FILTER: {
                String text = filterText(uri);
                table = "contacts";
                where = TextUtils.isEmpty(text) ? "is_user_profile = 0" : "is_user_profile = 0 AND _id IN"
                        + " (SELECT contact_id FROM view_data WHERE " + nameOrNumberFilter(text, true) + ")";
                break;
            }
            case PROFILE:
                table = "contacts";
                where = "is_user_profile = 1";
                break;
            case CONTACT_PHOTO:
                table = "view_data";
                where = "contact_id = " + uri.getPathSegments().get(1) + " AND mimetype = '" + PHOTO_TYPE + "'";
                break;
            case CONTACT_DATA:
                table = "view_data";
                where = "contact_id = " + uri.getPathSegments().get(1);
                break;
            case RAW_CONTACTS: {
                table = "raw_contacts";
                where = null;
                String accountName = uri.getQueryParameter("account_name");
                String accountType = uri.getQueryParameter("account_type");
                // Either parameter alone narrows the rows here, while the platform throws
                // IllegalArgumentException unless account_name and account_type are both given or
                // both left out.
                if (accountName != null) {
                    where = HostSql.and(where, "account_name = " + DatabaseUtils.sqlEscapeString(accountName));
                }
                if (accountType != null) {
                    where = HostSql.and(where, "account_type = " + DatabaseUtils.sqlEscapeString(accountType));
                }
                break;
            }
            case RAW_CONTACT:
                table = "raw_contacts";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case RAW_CONTACT_DATA:
                table = "view_data";
                where = "raw_contact_id = " + uri.getPathSegments().get(1);
                break;
            case DATA:
                table = "view_data";
                where = null;
                break;
            case DATA_ID:
            case PHONE_ID:
            case EMAIL_ID:
                table = "view_data";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case PHONES:
                table = "view_data";
                where = "mimetype = '" + PHONE_TYPE + "'";
                break;
            case PHONES_FILTER: {
                String text = filterText(uri);
                table = "view_data";
                where = "mimetype = '" + PHONE_TYPE + "'" + (TextUtils.isEmpty(text) ? " AND 0"
                        : " AND " + nameOrNumberFilter(text, true));
                break;
            }
            case EMAILS:
                table = "view_data";
                where = "mimetype = '" + EMAIL_TYPE + "'";
                break;
            case EMAILS_LOOKUP:
                table = "view_data";
                where = "mimetype = '" + EMAIL_TYPE + "' AND data1 = "
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + " COLLATE NOCASE";
                break;
            case EMAILS_FILTER: {
                String text = filterText(uri);
                table = "view_data";
                where = "mimetype = '" + EMAIL_TYPE + "'" + (TextUtils.isEmpty(text) ? " AND 0"
                        : " AND " + nameOrNumberFilter(text, false));
                break;
            }
            case PHONE_LOOKUP: {
                String number = uri.getLastPathSegment();
                table = "(SELECT contact_id AS _id, contact_id, _id AS data_id, display_name, display_name_alt,"
                        + " lookup, data2 AS type, data3 AS label, data1 AS number, data4 AS normalized_number,"
                        + " photo_id, photo_file_id, photo_uri, photo_thumb_uri, in_visible_group, has_phone_number,"
                        + " starred, custom_ringtone, send_to_voicemail, times_contacted, last_time_contacted"
                        + " FROM view_data WHERE mimetype = '" + PHONE_TYPE + "' AND HOST_NUMBER_KEY(data1) ="
                        + " HOST_NUMBER_KEY(" + DatabaseUtils.sqlEscapeString(number == null ? "" : number) + "))";
                where = null;
                break;
            }
            case GROUPS:
                table = "groups";
                where = null;
                break;
            case GROUP:
                table = "groups";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case LEGACY_PEOPLE:
                table = "view_legacy_people";
                where = null;
                break;
            case LEGACY_PERSON:
                table = "view_legacy_people";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case LEGACY_PHONES:
                table = "view_legacy_phones";
                where = null;
                break;
            case LEGACY_PHONE:
                table = "view_legacy_phones";
                where = "_id = " + ContentUris.parseId(uri);
                break;
            case LEGACY_PERSON_PHONES:
                table = "view_legacy_phones";
                where = "person = " + uri.getPathSegments().get(1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if ("contacts".equals(table) && projection == null) {
            projection = CONTACT_COLUMNS.split(", ");
        }
        if (match == CONTACT_PHOTO && projection == null) {
            projection = new String[] {"data15"};
        }
        Cursor c = db.query(table, projection, HostSql.and(where, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), AUTHORITY_URI);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACT:
                return "vnd.android.cursor.item/contact";
            case RAW_CONTACT:
                return "vnd.android.cursor.item/raw_contact";
            case PHONE_ID:
                return PHONE_TYPE;
            case EMAIL_ID:
                return EMAIL_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return "vnd.android.cursor.dir/phone_v2";
            case RAW_CONTACTS:
                return "vnd.android.cursor.dir/raw_contact";
            // data/#, data/emails and groups fall through to here and get the contact list type,
            // while the platform gives the row's own MIME type for data/#,
            // vnd.android.cursor.dir/email_v2 for data/emails and Groups.CONTENT_TYPE for groups.
            default:
                return "vnd.android.cursor.dir/contact";
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        SQLiteDatabase db = helper.getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            switch (match) {
                case RAW_CONTACTS: {
                    ContentValues contact = new ContentValues();
                    contact.put("display_name", values.getAsString("display_name"));
                    contact.put("starred", values.containsKey("starred") ? values.getAsInteger("starred") : 0);
                    contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
                    // Every inserted raw contact starts with a new aggregate row of its own, whose
                    // lookup key is "host" plus that row's id, so two inserted raw contacts never
                    // begin in one contact; the platform may join a new raw contact to an existing
                    // contact whose name or data match.
                    long contactId = db.insert("contacts", null, contact);
                    ContentValues lookup = new ContentValues();
                    lookup.put("lookup", "host" + contactId);
                    db.update("contacts", lookup, "_id = " + contactId, null);
                    values.put("contact_id", contactId);
                    long rawId = db.insert("raw_contacts", null, values);
                    result = ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, "raw_contacts"), rawId);
                    break;
                }
                case DATA:
                case RAW_CONTACT_DATA:
                case PHONES:
                case EMAILS: {
                    if (match == RAW_CONTACT_DATA) {
                        values.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
                    } else if (match == PHONES) {
                        values.put("mimetype", PHONE_TYPE);
                    } else if (match == EMAILS) {
                        values.put("mimetype", EMAIL_TYPE);
                    }
                    if (PHONE_TYPE.equals(values.getAsString("mimetype")) && !values.containsKey("data4")
                            && values.getAsString("data1") != null) {
                        // normalizeNumber keeps only digits and a leading plus, mapping letters to
                        // keypad digits, so "+1 555-0100" is stored as "+15550100"; the platform
                        // stores an E.164 number in data4, which can differ for numbers written
                        // without a country code.
                        values.put("data4", PhoneNumberUtils.normalizeNumber(values.getAsString("data1")));
                    }
                    long dataId = db.insertOrThrow("data", null, values);
                    refreshContact(db, values.getAsLong("raw_contact_id"));
                    result = ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, "data"), dataId);
                    break;
                }
                case GROUPS: {
                    long groupId = db.insert("groups", null, values);
                    result = ContentUris.withAppendedId(Uri.withAppendedPath(AUTHORITY_URI, "groups"), groupId);
                    break;
                }
                default:
                    // Inserts under the pre-2.0 authority, into people or phones, throw here,
                    // while the platform's legacy API turns them into a raw contact or a phone
                    // row.
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return result;
    }

    /** Brings the aggregate contact of a raw contact in line with its data rows. */
    private static void refreshContact(SQLiteDatabase db, Long rawContactId) {
        if (rawContactId == null) {
            return;
        }
        long contactId = HostTelephonyDatabase.count(db, "SELECT contact_id FROM raw_contacts WHERE _id = ?",
                String.valueOf(rawContactId));
        String raw = "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = " + contactId + ")";
        String name = first(db, "SELECT data1 FROM data WHERE " + raw + " AND mimetype = '" + NAME_TYPE
                + "' AND data1 IS NOT NULL ORDER BY _id LIMIT 1");
        String alt = null;
        if (name != null) {
            String given = first(db, "SELECT data2 FROM data WHERE " + raw + " AND mimetype = '" + NAME_TYPE
                    + "' ORDER BY _id LIMIT 1");
            String family = first(db, "SELECT data3 FROM data WHERE " + raw + " AND mimetype = '" + NAME_TYPE
                    + "' ORDER BY _id LIMIT 1");
            alt = family != null && given != null ? family + ", " + given : name;
        } else {
            // Without a name row, whichever phone or email row has the lowest _id names the
            // contact, so an email added before a phone wins. The platform ranks phone above email
            // whatever the order, prefers nickname and organization rows, which are ignored here,
            // and records display_name_source, which stays 0 here.
            name = first(db, "SELECT data1 FROM data WHERE " + raw + " AND mimetype IN ('" + PHONE_TYPE + "', '"
                    + EMAIL_TYPE + "') ORDER BY _id LIMIT 1");
            if (name == null) {
                name = first(db, "SELECT display_name FROM raw_contacts WHERE contact_id = " + contactId
                        + " AND display_name IS NOT NULL LIMIT 1");
            }
            alt = name;
        }
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("display_name_alt", alt);
        v.put("sort_key", name);
        v.put("sort_key_alt", alt);
        v.put("has_phone_number", HostTelephonyDatabase.count(db, "SELECT COUNT(*) FROM data WHERE " + raw
                + " AND mimetype = ?", PHONE_TYPE) > 0 ? 1 : 0);
        String photo = first(db, "SELECT _id FROM data WHERE " + raw + " AND mimetype = '" + PHOTO_TYPE
                + "' ORDER BY _id LIMIT 1");
        if (photo == null) {
            v.putNull("photo_id");
        } else {
            v.put("photo_id", Long.parseLong(photo));
        }
        v.put("contact_last_updated_timestamp", System.currentTimeMillis());
        db.update("contacts", v, "_id = " + contactId, null);
        ContentValues rv = new ContentValues();
        rv.put("display_name", name);
        rv.put("display_name_alt", alt);
        db.update("raw_contacts", rv, "_id = " + rawContactId, null);
    }

    private static String first(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static Set<Long> ids(SQLiteDatabase db, String sql, String[] args) {
        Set<Long> ids = new TreeSet<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    ids.add(c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static String where(String column, long id, String selection) {
        return HostSql.and(column + " = " + id, selection);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = HostSql.rewrite(selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case CONTACTS:
                case CONTACT: {
                    String sel = match == CONTACT ? where("_id", ContentUris.parseId(uri), selection) : selection;
                    Set<Long> contacts = ids(db, "SELECT _id FROM contacts" + (sel == null ? "" : " WHERE " + sel),
                            selectionArgs);
                    // Data and raw contacts of every account are removed at once. For a raw
                    // contact of a synced account, the platform only sets deleted = 1 unless the
                    // caller is that account's sync adapter.
                    for (long id : contacts) {
                        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = " + id + ")",
                                null);
                        db.delete("raw_contacts", "contact_id = " + id, null);
                    }
                    count = db.delete("contacts", sel, selectionArgs);
                    break;
                }
                case RAW_CONTACTS:
                case RAW_CONTACT: {
                    String sel = match == RAW_CONTACT ? where("_id", ContentUris.parseId(uri), selection) : selection;
                    String sub = "SELECT _id FROM raw_contacts" + (sel == null ? "" : " WHERE " + sel);
                    // As with contacts above, the rows go at once instead of being kept with
                    // deleted = 1 for their sync adapter.
                    db.delete("data", "raw_contact_id IN (" + sub + ")", selectionArgs);
                    count = db.delete("raw_contacts", sel, selectionArgs);
                    db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)",
                            null);
                    break;
                }
                case DATA:
                case DATA_ID:
                case PHONES:
                case PHONE_ID:
                case EMAILS:
                case EMAIL_ID: {
                    String sel = selection;
                    if (match == DATA_ID || match == PHONE_ID || match == EMAIL_ID) {
                        sel = where("_id", ContentUris.parseId(uri), sel);
                    } else if (match == PHONES) {
                        sel = HostSql.and("mimetype = '" + PHONE_TYPE + "'", sel);
                    } else if (match == EMAILS) {
                        sel = HostSql.and("mimetype = '" + EMAIL_TYPE + "'", sel);
                    }
                    Set<Long> raws = ids(db, "SELECT raw_contact_id FROM data" + (sel == null ? "" : " WHERE " + sel),
                            selectionArgs);
                    count = db.delete("data", sel, selectionArgs);
                    for (long raw : raws) {
                        refreshContact(db, raw);
                    }
                    break;
                }
                case GROUPS:
                case GROUP:
                    // Groups are removed at once too, where the platform marks an account's group
                    // deleted = 1 for a caller that is not its sync adapter.
                    count = db.delete("groups", match == GROUP ? where("_id", ContentUris.parseId(uri), selection)
                            : selection, selectionArgs);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = HostSql.rewrite(selection);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            switch (match) {
                case CONTACTS:
                case CONTACT:
                    // Values go straight into the contacts row and never reach its raw contacts,
                    // so the legacy people view, which reads raw_contacts.starred, misses a star
                    // set here; the platform copies option columns such as starred,
                    // custom_ringtone and send_to_voicemail to every raw contact of the contact.
                    count = db.update("contacts", values, match == CONTACT
                            ? where("_id", ContentUris.parseId(uri), selection) : selection, selectionArgs);
                    break;
                case RAW_CONTACTS:
                case RAW_CONTACT:
                    // The aggregate contact is not refreshed here, so starred or display_name
                    // written to a raw contact leaves its contacts row unchanged; the platform
                    // recomputes the contact from its raw contacts.
                    count = db.update("raw_contacts", values, match == RAW_CONTACT
                            ? where("_id", ContentUris.parseId(uri), selection) : selection, selectionArgs);
                    break;
                case DATA:
                case DATA_ID: {
                    String sel = match == DATA_ID ? where("_id", ContentUris.parseId(uri), selection) : selection;
                    Set<Long> raws = ids(db, "SELECT raw_contact_id FROM data" + (sel == null ? "" : " WHERE " + sel),
                            selectionArgs);
                    count = db.update("data", values, sel, selectionArgs);
                    for (long raw : raws) {
                        refreshContact(db, raw);
                    }
                    break;
                }
                case GROUPS:
                case GROUP:
                    count = db.update("groups", values, match == GROUP
                            ? where("_id", ContentUris.parseId(uri), selection) : selection, selectionArgs);
                    break;
                default:
                    // Updates through data/phones, data/emails and their /# forms throw here,
                    // though the platform updates data rows through those URIs as it does through
                    // data.
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * The platform notifies the authority URI, which reaches every observer below it. Robolectric
     * hands a change only to observers at or above the changed URI, so the URIs below that the
     * app observes are notified as well.
     */
    private static final String[] OBSERVED_PATHS = {"contacts", "raw_contacts", "data/phones", "data/emails",
            "groups", "profile"};

    private void notifyChange() {
        android.content.ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(AUTHORITY_URI, null, true);
        for (String path : OBSERVED_PATHS) {
            cr.notifyChange(Uri.withAppendedPath(AUTHORITY_URI, path), null, true);
        }
    }
}
