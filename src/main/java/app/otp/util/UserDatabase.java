/*
 * Stores user records in one SQLite table through Android's SQLiteOpenHelper. The helper creates
 * the table on first open, and when DATABASE_VERSION is raised it drops and recreates the table,
 * discarding existing rows. Each public method opens the database itself and reads columns by
 * position 1..4 in the order SEED, USERID, UTYPE, REGDATE. Both COLUMNS and the CREATE TABLE
 * statement must keep that order.
 */
package app.otp.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

import app.otp.model.UserRecord;

public class UserDatabase extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "OTPDB.db";



    // OTP table name
    private static final String TABLE_OTP = "DC_OTP";

    // User Table Columns names
    private static final String KEY_ID = "id";

    private static final String KEY_USERID = "USERID";
    private static final String KEY_UTYPE = "UTYPE";
    private static final String KEY_REGDATE = "REGDATE";

    private static final String KEY_SEED = "SEED";



    /**
     * getUser reads by index into this array, so reordering it shifts which value each setter
     * receives.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_SEED, KEY_USERID, KEY_UTYPE, KEY_REGDATE};

    public UserDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // SQL statement to create OTP table
        String CREATE_OTP_TABLE = "CREATE TABLE " + TABLE_OTP + " ( " +
                KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_SEED + " TEXT, " +
                KEY_USERID + " TEXT, " +
                KEY_UTYPE + " TEXT, " +
                KEY_REGDATE + " TEXT )";

        // create OTP table
        db.execSQL(CREATE_OTP_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OTP);
        // create fresh OTP table
        this.onCreate(db);
    }

    public void addUser(UserRecord userRec){
        //for logging
        Log.d("addUser", userRec.toString());
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_SEED , userRec.getSeed());
        // Values go through the getters, so USERID, UTYPE and REGDATE are saved upper-cased and
        // trimmed, while SEED is saved as given.
        values.put(KEY_USERID, userRec.getAlias());
        values.put(KEY_UTYPE, userRec.getUserType());
        values.put(KEY_REGDATE, userRec.getRegDate());

        // Nothing makes USERID unique, so adding the same alias twice creates two rows.
        db.insert(TABLE_OTP, null, values);

        db.close();
    }

    public void deleteUser(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Removes every row whose USERID equals uid, so duplicate rows for one alias are deleted
        // together.
        db.delete(TABLE_OTP,
                KEY_USERID + " = ?",
                new String[] { String.valueOf(uid) });

        db.close();

        Log.d("deleteUser", uid );

    }

    public UserRecord getUser(String uid){
        UserRecord userRec = new UserRecord();
        SQLiteDatabase db = this.getReadableDatabase();

        // The argument is upper-cased to match the form addUser stores; when several rows match,
        // only the first is read.
        Cursor cursor =
                db.query(TABLE_OTP, // a. table
                        COLUMNS, // b. column names
                        " "+KEY_USERID+" = ?", // c. selections
                        new String[] { uid.toUpperCase() }, // d. selections args
                        null, // e. group by
                        null, // f. having
                        null, // g. order by
                        null);
        // h. limit

        // 3. if we got results
        if (cursor.getCount() > 0) {
            // 4. get first result
            cursor.moveToFirst();
            userRec.setSeed(cursor.getString(1));
            userRec.setAlias(cursor.getString(2));
            userRec.setUserType(cursor.getString(3));
            userRec.setRegDate(cursor.getString(4));
        }
        cursor.close();
        //for logging
        Log.d("getUSER("+uid+")", userRec.toString());

        // With no match the returned record is never null but holds empty strings.
        return userRec;
    }

    // Get all users
    public List getUsers() {
        List userRecordList = new LinkedList();

        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_OTP + " order by USERID";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // SELECT * relies on the CREATE TABLE column order for the indices below, and rows come
        // back sorted by USERID.
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each row, build a user record and add it to list
        UserRecord userRecord = null;
        // moveToFirst returns false for an empty table, so the list is then returned empty.
        if (cursor.moveToFirst()) {
            do {
                userRecord = new UserRecord();
                userRecord.setSeed(cursor.getString(1));
                userRecord.setAlias(cursor.getString(2));
                userRecord.setUserType(cursor.getString(3));
                userRecord.setRegDate(cursor.getString(4));



                // Add user record to list
                userRecordList.add(userRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();

        //for logging
        Log.d("getUsers()", userRecordList.toString());

        return userRecordList;
    }

}
