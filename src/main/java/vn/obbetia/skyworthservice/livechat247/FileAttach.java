package vn.obbetia.skyworthservice.livechat247;

import android.net.Uri;

/**
 * A file picked to send in the chat: its name and where to read it from.
 */
public class FileAttach {
    private String fileName;
    private Uri uri;

    public FileAttach(String fileName, Uri uri) {
        this.fileName = fileName;
        this.uri = uri;
    }

    public String getFileName() {
        return fileName;
    }

    public Uri getUri() {
        return uri;
    }
}
