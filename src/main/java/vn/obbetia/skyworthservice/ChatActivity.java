/*
 * Opens the chat screen only for a stored user with a non-empty id, otherwise it hands over to the
 * login screen and finishes. It loads that user's saved history from the local database, starts
 * and binds ChatService, and listens on the local broadcast manager for new messages, offline
 * notices and status text. Send passes typed text to the bound service and starts one upload task
 * per attached file; each finished upload comes back through processFinish, which sends the stored
 * name as a file message. While the service is not yet bound, send does nothing and keeps both the
 * text and the attachments.
 */
package vn.obbetia.skyworthservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import vn.obbetia.skyworthservice.adapter.ChatRoomThreadAdapter;
import vn.obbetia.skyworthservice.adapter.FileItemAdapter;
import vn.obbetia.skyworthservice.livechat247.ChatMessage;
import vn.obbetia.skyworthservice.livechat247.ChatService;
import vn.obbetia.skyworthservice.livechat247.ChatUser;
import vn.obbetia.skyworthservice.livechat247.DbMessageHelper;
import vn.obbetia.skyworthservice.livechat247.FileAttach;
import vn.obbetia.skyworthservice.livechat247.IAsyncResponse;
import vn.obbetia.skyworthservice.livechat247.ObbetiaApplication;
import vn.obbetia.skyworthservice.livechat247.TnConfig;

/**
 * Live chat with the stored user: the history, the messages that ChatService brings, and a form
 * that sends text and attached files. Without a user it opens the login form instead.
 */
public class ChatActivity extends Activity implements IAsyncResponse {
    /**
     * Request code that ties the picker's result back to this screen in onActivityResult.
     */
    private static final int PICK_FILE = 1;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, which is why send and
     * processFinish check it.
     */
    private ChatService chatService;
    /**
     * Shared with mAdapter, so each change here must be followed by a notify call on the UI
     * thread.
     */
    private final ArrayList<ChatMessage> messageArrayList = new ArrayList<ChatMessage>();
    /**
     * Files picked but not yet sent; send clears it once their uploads have started.
     */
    private final ArrayList<FileAttach> fileArrayList = new ArrayList<FileAttach>();
    private ChatRoomThreadAdapter mAdapter;
    private FileItemAdapter fileAdapter;
    private RecyclerView recyclerView;
    private EditText txtMessage;
    private TextView lblStatus;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because the binder handed over is ChatService's LocalBinder, which
            // gives the service object itself.
            chatService = ((ChatService.LocalBinder) service).getServerInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ChatService.MESSAGE_RECEIVE_INTENT.equals(action)) {
                // Appends the message carried in the intent, redraws the list and scrolls so the
                // newest one is visible.
                messageArrayList.add((ChatMessage) intent.getSerializableExtra(ChatService.MESSAGE_RECEIVE_OBJ));
                mAdapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(messageArrayList.size() - 1);
            } else if (ChatService.MESSAGE_NOTIFY_OFFLINE_INTENT.equals(action)) {
                lblStatus.setText(R.string.msg_offline);
            } else {
                // The remaining action in the filter, UPDATE_STATUS, carries its status text under
                // the UPDATE_MEMBERSHIP extra.
                lblStatus.setText(intent.getStringExtra(ChatService.UPDATE_MEMBERSHIP));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatUser user = ObbetiaApplication.getInstance().getPrefManager().getUser();
        // The check comes before setContentView, so without a user id no chat views are built,
        // nothing is bound and no receiver is registered.
        if (user == null || TextUtils.isEmpty(user.getUserId())) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_chat);
        lblStatus = (TextView) findViewById(R.id.lblStatus);
        txtMessage = (EditText) findViewById(R.id.txtMessage);

        // The helper is closed right after the read, since the rows are already in
        // messageArrayList.
        DbMessageHelper db = new DbMessageHelper(this);
        messageArrayList.addAll(db.getAllMessages(user.getUserId()));
        db.close();
        mAdapter = new ChatRoomThreadAdapter(this, messageArrayList);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);

        fileAdapter = new FileItemAdapter(this, fileArrayList);
        ((ListView) findViewById(R.id.file_list)).setAdapter(fileAdapter);

        findViewById(R.id.btn_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user pick a file of any type that can be opened as a stream; the choice
                // arrives in onActivityResult under PICK_FILE.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, PICK_FILE);
            }
        });
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        Intent service = new Intent(this, ChatService.class);
        // startService keeps the service running beyond this screen, while bindService supplies
        // the instance send needs; the binding arrives later, asynchronously.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(ChatService.MESSAGE_RECEIVE_INTENT);
        filter.addAction(ChatService.MESSAGE_NOTIFY_OFFLINE_INTENT);
        filter.addAction(ChatService.UPDATE_STATUS);
        // Registered with the local manager, so only broadcasts sent within this app reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void send() {
        if (chatService == null) {
            return;
        }
        // Blank text is not sent, but attachments still are.
        String text = txtMessage.getText().toString().trim();
        if (!text.isEmpty()) {
            chatService.SendMessage(text, TnConfig.MESSAGE_TYPE_TEXT);
            txtMessage.setText("");
        }
        for (FileAttach file : fileArrayList) {
            // Each task gets one file and this activity as delegate, so every upload reports back
            // on its own through processFinish.
            new UploadTask(getContentResolver(), this).execute(file);
        }
        // Cleared at once, without waiting for the uploads; a failed upload is not put back in the
        // list.
        fileArrayList.clear();
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * An upload's stored name, or null when it failed.
     */
    @Override
    public void processFinish(String output) {
        // Null or empty output from a failed upload is dropped, and so is a result that arrives
        // while no service is bound.
        if (!TextUtils.isEmpty(output) && chatService != null) {
            chatService.SendMessage(output, TnConfig.MESSAGE_TYPE_FILE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // Fallback name, kept when the provider reports no display name.
            String name = uri.getLastPathSegment();
            // Asks the content provider for the display name; a null cursor or one with no rows
            // leaves the last path segment in place.
            Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
            fileArrayList.add(new FileAttach(name, uri));
            fileAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // mAdapter is set only when onCreate got past the login redirect, the same path that bound
        // the service and registered the receiver, so a screen that finished early skips both
        // calls.
        if (mAdapter != null) {
            unbindService(connection);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Posts one file as multipart/form-data to TnConfig.FILE_UPLOAD_URL and hands the stored name
     * to the delegate.
     */
    private static class UploadTask extends AsyncTask<FileAttach, Void, String> {
        private final ContentResolver resolver;
        private final IAsyncResponse delegate;

        UploadTask(ContentResolver resolver, IAsyncResponse delegate) {
            this.resolver = resolver;
            this.delegate = delegate;
        }

        @Override
        protected String doInBackground(FileAttach... files) {
            // The same boundary string opens the file part and, followed by "--", closes the body;
            // the Content-Type header announces it.
            String boundary = "----" + System.currentTimeMillis();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(TnConfig.FILE_UPLOAD_URL).openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                OutputStream out = conn.getOutputStream();
                // Part header: form field "file", the picked name as filename, then a blank line
                // before the raw bytes.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + files[0].getFileName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // Only files[0] is read; send starts a separate task for each file.
                InputStream in = resolver.openInputStream(files[0].getUri());
                byte[] buffer = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                out.close();
                // Any status other than 200 counts as failure and yields null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The \A delimiter makes the whole response one token; its trimmed text is the
                // stored name, or null when the body is empty.
                Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next().trim() : null;
            } catch (Exception e) {
                // Any exception, from the connection or from opening the uri, ends in null so
                // processFinish drops it.
                Log.e("Upload", String.valueOf(e));
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so processFinish can use the activity's service field
            // directly.
            delegate.processFinish(result);
        }
    }
}
