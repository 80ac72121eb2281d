/*
 * Plain data holder for the chat user, which ChatActivity reads from the preference manager.
 */
package vn.obbetia.skyworthservice.livechat247;

/**
 * The chat's user: the agency's id and name, email and phone number.
 */
public class ChatUser {
    /**
     * ChatActivity treats a null or empty id as no user and opens the login screen instead.
     */
    private String userId;
    private String fullName;
    private String email;
    private String phoneNumber;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
