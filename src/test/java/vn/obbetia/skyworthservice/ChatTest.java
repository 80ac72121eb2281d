/*
 * Robolectric tests that run the login and chat screens and the real ChatService against a
 * StubBackend. The backend is started before each test on the proxy port and stopped after it,
 * together with any service the test built. openChat stores user A1, creates the service, hands
 * its binder to bindService calls for it, waits for the hub connection and only then opens
 * ChatActivity. Agent lines are injected through backend.console, which queues them for every
 * connected client. Results are read from the RecyclerView's item count and from the messages
 * DbMessageHelper stores for A1, each wait going through Backend.waitFor.
 */
package vn.obbetia.skyworthservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.obbetia.skyworthservice.Backend.waitFor;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import backend.StubBackend;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import vn.obbetia.skyworthservice.livechat247.ChatMessage;
import vn.obbetia.skyworthservice.livechat247.ChatService;
import vn.obbetia.skyworthservice.livechat247.ChatUser;
import vn.obbetia.skyworthservice.livechat247.DbMessageHelper;
import vn.obbetia.skyworthservice.livechat247.MyPreferenceManager;
import vn.obbetia.skyworthservice.livechat247.ObbetiaApplication;
import vn.obbetia.skyworthservice.livechat247.TnConfig;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private StubBackend backend;
    private ServiceController<ChatService> service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final MyPreferenceManager prefs = ObbetiaApplication.getInstance().getPrefManager();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopAll() {
        if (service != null) {
            service.destroy();
        }
        backend.stop();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Waits until the service's hub connection is up; it connects in the background. */
    private void waitForConnection() throws InterruptedException {
        // Reads the service's private hub connection by reflection; each round of waitFor also
        // runs the main looper, so work the connection posts there can proceed.
        waitFor(() -> ReflectionHelpers.<HubConnection>getField(service.get(), "conn").getState() == ConnectionState.Connected);
    }

    /** Stores the user, starts the real service as the system would and opens the chat bound to it. */
    private ChatActivity openChat() throws InterruptedException {
        ChatUser user = new ChatUser();
        user.setUserId("A1");
        user.setFullName("Shop One");
        prefs.storeUser(user);
        service = Robolectric.buildService(ChatService.class).create();
        // From here on a bindService for ChatService receives this instance's binder, so the
        // activity connects to the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class),
                service.get().onBind(null));
        waitForConnection();
        return Robolectric.setupActivity(ChatActivity.class);
    }

    private static RecyclerView list(ChatActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.recycler_view);
    }

    private static ChatMessage last(ChatActivity chat) {
        // Reads the rows stored for user A1; with none stored, get(-1) throws
        // IndexOutOfBoundsException, so callers wait for a row first.
        List<ChatMessage> all = new DbMessageHelper(chat).getAllMessages("A1");
        return all.get(all.size() - 1);
    }

    @Test
    public void loginFormStoresTheUserOrNamesWhatIsMissing() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        View form = login.findViewById(R.id.frame_container_activated);
        type(form, R.id.txtAgencyId, "A1");
        type(form, R.id.txtAgencyName, "Shop One");
        login.findViewById(R.id.btn_save).performClick();
        // ID and name are set but the phone is not, so the dialog is expected to list only the
        // phone field.
        assertEquals("Please enter:Phone number",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        assertNull(prefs.getUser());

        type(form, R.id.txtPhoneNumber, "0901");
        login.findViewById(R.id.btn_save).performClick();
        assertEquals("Shop One", prefs.getUser().getFullName());
        assertEquals(ChatActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("A1", ((TextView) login.findViewById(R.id.txtAgencyId)).getText().toString());
        login.findViewById(R.id.btnLogout).performClick();
        // Logout is expected to keep a stored user with a blank ID rather than delete it;
        // getUser() is not null here.
        assertEquals("", prefs.getUser().getUserId());
        // a blank user id sends the chat back to the login form
        ChatActivity chat = Robolectric.setupActivity(ChatActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void chatSendsReceivesAndShowsAgentNotices() throws Exception {
        ChatActivity chat = openChat();
        ((TextView) chat.findViewById(R.id.txtMessage)).setText("hello");
        chat.findViewById(R.id.btnSend).performClick();
        // The backend answers a ClientSend by pushing a callreceive back to the same client only,
        // so exactly one row is expected, stored as the user's own message.
        waitFor(() -> list(chat).getAdapter().getItemCount() == 1);
        assertEquals("hello", last(chat).getMessage());
        assertTrue(last(chat).isSelf());

        // A plain console line is broadcast as receive with the name Agent, the text, the current
        // time and 1.
        backend.console("Good morning");
        waitFor(() -> list(chat).getAdapter().getItemCount() == 2);
        assertEquals("Agent", last(chat).getName());
        backend.console("/offline");
        TextView status = (TextView) chat.findViewById(R.id.lblStatus);
        waitFor(() -> status.getText().toString().equals(chat.getString(R.string.msg_offline)));
        // A one-element array lets the anonymous receiver hand the intent out; it is registered
        // here so it is in place before the status command is sent.
        Intent[] update = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                update[0] = intent;
            }
        }, new IntentFilter(ChatService.UPDATE_STATUS));
        // The console splits this into at most three words and broadcasts updateStatus with Gold
        // and online: the label is expected to show the first, the local broadcast to carry the
        // second.
        backend.console("/status Gold online");
        waitFor(() -> status.getText().toString().equals("Gold"));
        assertEquals("online", update[0].getStringExtra(ChatService.MESSAGE_UPDATE_STATUS_INTENT));

        ChatActivity again = Robolectric.setupActivity(ChatActivity.class);
        // A new chat screen reloads the stored history: the sent message and the agent's reply,
        // with no rows for the offline or status notices.
        assertEquals(2, list(again).getAdapter().getItemCount());
    }

    private static void setProcessImportance(Context context, int importance) {
        // Replaces the process list with a single entry for this package at the given importance,
        // so process-state lookups through ActivityManager see that value.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void inTheBackgroundAMessageBecomesANotification() throws Exception {
        openChat();
        setProcessImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        backend.console("Are you there?");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Agent", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", prefs.getNotifications());
        // The shadow gives back the intent wrapped in the notification's PendingIntent; tapping is
        // expected to open MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aSilentServerDoesNotHoldUpTheServiceStart() throws Exception {
        backend.stop();
        // The backend is gone and a plain socket holds the port with a backlog of 5: connections
        // are queued by the system but never read or answered.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("http.proxyPort"), 5, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            service = Robolectric.buildService(ChatService.class).create();
            assertTrue(System.nanoTime() - start < 5_000_000_000L);
        }
        // The try block has closed the silent socket, freeing the port for a new backend that
        // stopAll can stop.
        backend = Backend.start();
    }

    @Test
    public void aNetworkChangeReconnectsADroppedConnection() throws Exception {
        ChatActivity chat = openChat();
        backend.stop(); // the connection drops
        Thread.sleep(300);
        // The new backend starts with an empty client map, so the old connection ID gets 404
        // Unknown connection and the service has to connect anew.
        backend = Backend.start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(chat.getMainLooper()).idle();
        waitForConnection();
        backend.console("Welcome back");
        waitFor(() -> list(chat).getAdapter().getItemCount() == 1);
        assertEquals("Welcome back", last(chat).getMessage());
    }

    @Test
    public void attachmentsUploadAndPicturesShowFromTheServer() throws Exception {
        ChatActivity chat = openChat();
        File dir = Files.createTempDirectory("pick").toFile();
        File png = new File(dir, "a.png");
        Files.write(png.toPath(), Files.readAllBytes(new File("src/main/res/drawable/ic_chat.png").toPath()));
        File txt = new File(dir, "notes.txt");
        Files.write(txt.toPath(), "notes".getBytes());
        for (File f : new File[]{png, txt}) {
            chat.findViewById(R.id.btn_attach).performClick();
            // Each pass takes the GET_CONTENT intent the attach button started and answers it with
            // the file's URI.
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(chat).receiveResult(pick, ChatActivity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        }
        ListView files = (ListView) chat.findViewById(R.id.file_list);
        assertEquals(2, files.getAdapter().getCount());
        files.getAdapter().getView(1, null, files).performClick(); // tap notes.txt
        assertEquals(1, files.getAdapter().getCount());

        chat.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list(chat).getAdapter().getItemCount() == 1);
        assertEquals(0, files.getAdapter().getCount());
        ChatMessage sent = last(chat);
        assertEquals(TnConfig.MESSAGE_TYPE_FILE, sent.getType());
        // The backend names an upload with a random UUID plus the lower-cased extension of the
        // part's filename, and that name is what the message stores, hence the .png suffix and the
        // file under uploads.
        assertTrue(sent.getMessage().endsWith(".png"));
        assertTrue(new File(backend.uploads.toFile(), sent.getMessage()).isFile());

        RecyclerView messages = list(chat);
        // Measures and lays out the list at a fixed 480 by 800 so it binds its first row and
        // getChildAt(0) returns a view.
        messages.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 480, 800);
        NetworkImageView image = (NetworkImageView) messages.getChildAt(0).findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        assertEquals(View.GONE, messages.getChildAt(0).findViewById(R.id.message).getVisibility());
    }
}
