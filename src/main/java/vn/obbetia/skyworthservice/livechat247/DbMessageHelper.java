/*
 * Stores chat messages in a local SQLite table, one row per message, tagged with the owning user's
 * id. addMessage writes a row and closes the database. getAllMessages reads one user's rows in
 * date order and shortens today's dates to their time part for display.
 */
package vn.obbetia.skyworthservice.livechat247;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbMessageHelper extends SQLiteOpenHelper {
    /**
     * Changing this number triggers onUpgrade, which drops the table and loses every stored
     * message.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "messagesManager";
    private static final String TABLE_MESSAGE = "messages";
    private static final String KEY_ID = "id";
    private static final String KEY_DATE = "create_day";
    private static final String KEY_NAME = "name";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_USERID = "userid";
    private static final String KEY_SELF = "self";
    private static final String KEY_TYPE = "contexttype";

    public DbMessageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This column order fixes the cursor indexes 0 to 6 read in getAllMessages.
        String CREATE_MESSAGES_TABLE = "CREATE TABLE " + TABLE_MESSAGE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_NAME + " TEXT,"
                + KEY_DATE + " TEXT,"
                + KEY_MESSAGE + " TEXT,"
                + KEY_USERID + " TEXT,"
                + KEY_SELF + " INTEGER,"
                + KEY_TYPE + " INTEGER"
                + ")";

        db.execSQL(CREATE_MESSAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        onCreate(db);
    }

    public void addMessage(ChatMessage message) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, message.getName());
        values.put(KEY_DATE, message.getDate());
        values.put(KEY_MESSAGE, message.getMessage());
        values.put(KEY_USERID, message.getUserId());
        // The boolean is stored as INTEGER 1 or 0.
        if(message.isSelf()) {
            values.put(KEY_SELF, 1);
        }
        else {
            values.put(KEY_SELF, 0);
        }
        values.put(KEY_TYPE, message.getType());

        db.insert(TABLE_MESSAGE, null, values);
        // Closes after each insert, so every call opens the database again.
        db.close(); // Closing database connection
    }
    // Get all messages of a user
    public List<ChatMessage> getAllMessages(String userid) {
        // An empty result skips the loop and returns an empty list, not null.
        List<ChatMessage> chatMessageList = new ArrayList<ChatMessage>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_MESSAGE + " WHERE " + KEY_USERID  + " = ? ORDER BY " + KEY_DATE;

        SQLiteDatabase db = this.getReadableDatabase();
        // The user id is bound as a query argument rather than concatenated into the SQL.
        Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(userid) });

        //current date
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                ChatMessage message = new ChatMessage();
                // Index 0 is the id column; its text is parsed back to an int.
                message.setId(Integer.parseInt(cursor.getString(0)));
                message.setName(cursor.getString(1));
                // replaceFirst removes today's date prefix, leaving ' HH:mm:ss' for rows from
                // today and full dates for older rows.
                message.setDate(cursor.getString(2).replaceFirst(currentDateTimeString, ""));
                message.setMessage(cursor.getString(3));
                message.setUserId(cursor.getString(4));
                int key = cursor.getInt(5);
                // Only the value 1 marks the row as self; for 0, setSelf is not called.
                if(key ==1)
                {
                    message.setSelf(true);
                }
                message.setType(cursor.getInt(6));
                // Adding message to list
                chatMessageList.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return message list
        return chatMessageList;
    }

}
