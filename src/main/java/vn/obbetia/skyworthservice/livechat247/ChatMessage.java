/*
 * Plain data holder for one chat message, Serializable so ChatActivity can take it from a
 * broadcast intent extra through getSerializableExtra.
 */
package vn.obbetia.skyworthservice.livechat247;

import java.io.Serializable;

/**
 * One chat message; self is true for the user's own messages, type is a TnConfig.MESSAGE_TYPE_*.
 */
public class ChatMessage implements Serializable {
    /**
     * Only a setter exists, so the id is written here but not read back through this class.
     */
    private int id;
    private String name;
    private String message;
    private String date;
    /**
     * The user the message belongs to; ChatActivity loads its history by this user id.
     */
    private String userId;
    private boolean self;
    private int type;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
