/*
 * Holds constants shared by the chat code: message type codes and the server, media, upload and
 * hub settings.
 */
package vn.obbetia.skyworthservice.livechat247;

public class TnConfig {
    public static final int MESSAGE_TYPE_TEXT = 1;
    /**
     * A file message carries a file name as its text; the adapter checks its extension to spot
     * images.
     */
    public static final int MESSAGE_TYPE_FILE = 2;
    public static final String SERVER_URL = "https://chat-server.example/";
    public static final String IMG_URL = "https://chat-server.example/Media/";
    public static final String FILE_UPLOAD_URL = "https://chat-server.example/LiveChatUpload/Upload";
    public static final String GROUP_ID = "5003";
    public static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
    public static final String HUB_NAME = "ChatHub";


}
