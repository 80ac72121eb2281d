/*
 * Keeps the logged-in chat user and a notification log in a private SharedPreferences file.
 * getUser rebuilds a ChatUser from the stored keys and storeUser writes them. addNotification
 * appends to a single string, and clear wipes everything.
 */
package vn.obbetia.skyworthservice.livechat247;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferenceManager {
    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Sharedpref file name
    private static final String PREF_NAME = "tinhoctrungnam_livechat";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FULLNAME = "full_name";
    private static final String KEY_EMAIL = "email_address";
    private static final String KEY_PHONE = "phone_number";
    private static final String KEY_NOTIFICATIONS = "notifications";
    public MyPreferenceManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }
    public ChatUser getUser() {
        ChatUser user;

        // The user id marks presence: without it getUser returns null, even if other fields are
        // stored.
        if (pref.getString(KEY_USER_ID, null) != null) {
            user = new ChatUser();
            user.setUserId(pref.getString(KEY_USER_ID, null));
            user.setFullName(pref.getString(KEY_FULLNAME, null));
            user.setPhoneNumber(pref.getString(KEY_PHONE, null));
            user.setEmail(pref.getString(KEY_EMAIL, null));
        } else {
            user = null;
        }
        return user;
    }
    public void storeUser(ChatUser user) {
        editor.putString(KEY_USER_ID, user.getUserId());
        editor.putString(KEY_FULLNAME, user.getFullName());
        editor.putString(KEY_EMAIL, user.getEmail());
        editor.putString(KEY_PHONE, user.getPhoneNumber());
        // commit writes synchronously on the calling thread before it returns.
        editor.commit();
    }
    public void addNotification(String notification) {
        // get old notifications
        String oldNotifications = getNotifications();
        String newNotifications;
        if (oldNotifications != null) {
            // Notifications are kept in one string joined by '|': adding 'a' and then 'b' stores
            // 'a|b'.
            newNotifications = oldNotifications + "|" + notification;
        } else {
            newNotifications = notification;
        }
        editor.putString(KEY_NOTIFICATIONS, newNotifications);
        editor.commit();
    }
    public String getNotifications() {
        return pref.getString(KEY_NOTIFICATIONS, null);
    }
    public void clear() {
        // Clears every key in the file, the stored user included, so getUser returns null
        // afterwards.
        editor.clear();
        editor.commit();
    }
}
