/*
 * Runs as a started and bound Android service that holds one SignalR hub connection to the chat
 * server. StartConnect opens the connection, sends the stored user's details to the hub's Connect
 * method, and subscribes to four hub events. Incoming messages are saved to the local database.
 * They then go to the UI as local broadcasts while the app is in the foreground, or to the
 * notification tray when it is in the background. A network receiver and onStartCommand both
 * rebuild the connection when they find it Disconnected, and bound clients send through
 * SendMessage.
 */
package vn.obbetia.skyworthservice.livechat247;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.hubs.HubConnection;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler2;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler3;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler4;

import vn.obbetia.skyworthservice.MainActivity;

public class ChatService extends Service {
    public static final String USERNAME_CHATSERVICE_KEY = "USERNAME_CHATSERVICE_KEY";
    /**
     * Action names and extra keys for the local broadcasts; receivers must use the same strings.
     */
    public static final String MESSAGE_RECEIVE_INTENT =  "ChatService.mMssageReceive.Intent";
    public static final String MESSAGE_RECEIVE_OBJ = "ChatService.MessageReceive.Obj";
    public static final String MESSAGE_NOTIFY_OFFLINE_INTENT =  "ChatService.mNotifyOffline.Intent";
    public static final String MESSAGE_UPDATE_STATUS_INTENT =  "ChatService.UpdateStatus.Status";
    public static final String UPDATE_MEMBERSHIP =  "ChatService.UpdateStatus.Membership";
    public static final String UPDATE_STATUS =  "ChatService.UpdateStatus.Intent";

    /**
     * Replaced on every StartConnect call; onStartCommand, OnNetworkChange and onDestroy read its
     * state.
     */
    HubConnection conn;
    /**
     * Created from the current conn; SendMessage invokes through it, so it is usable only after
     * StartConnect has run, which onCreate does.
     */
    HubProxy proxy;
    String USER_NAME = "";


    Boolean isConnected = false;

    public ChatService() {
    }

    @Override
    public void onCreate() {
        // Connects before registering the network receiver, so conn is already set when a network
        // broadcast arrives.
        StartConnect();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
        super.onCreate();

    }

    NotificationUtils notificationUtils ;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Test Message", "onStartCommand......................................!");
        if(conn != null) {
            ConnectionState connectionState = conn.getState();
            // A connection in the Disconnected state is rebuilt from scratch; any other state is
            // left alone.
            if(connectionState == ConnectionState.Disconnected){
                StartConnect();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and connects again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the hub connection, then unregisters the receiver registered in onCreate.
        conn.stop();
        Log.i("Test Message", "onDestroy......................................!");
        unregisterReceiver(receiver);
        super.onDestroy();
    }




    /**
     * Lets clients in the same process get this instance and call SendMessage directly.
     */
    public class LocalBinder extends Binder {
        public ChatService getServerInstance() {
            return ChatService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    IBinder mBinder = new LocalBinder();

    private void StartConnect(){
                // A fresh connection and proxy are built on each call, replacing the earlier ones
                // instead of restarting them.
                conn = new HubConnection(TnConfig.SERVER_URL);
                proxy = conn.createHubProxy(TnConfig.HUB_NAME);
            // start() returns at once; the done action runs after the handshake and sends the
            // user's full name and id, with the group and merchant ids from TnConfig, to the hub's
            // Connect method, with two empty strings in between.
            SignalRFuture<Void> awaitConnection = conn.start().done(new Action<Void>() {
                @Override
                public void run(Void obj) throws Exception {
                    Log.i("Test Message", "First Connecting............");
                    // getUser returns null when no user id is stored, so a user must have been
                    // saved with storeUser before the connection succeeds.
                    ChatUser user = ObbetiaApplication.getInstance().getPrefManager().getUser();
                    proxy.invoke("Connect", user.getFullName(), "", "", user.getUserId(), TnConfig.GROUP_ID, TnConfig.MERCHANT_ID).done(new Action<Void>() {
                        @Override
                        public void run(Void obj) throws Exception {
                            Log.i("Test Message", "Done Connect Infomation!");
                        }
                    });
                }

            });

        // Connection failures are only logged; reconnecting depends on a later onStartCommand or
        // network change.
        awaitConnection.onError(new ErrorCallback() {
            @Override
            public void onError(Throwable e) {
                Log.e("Error Connect", e.getMessage());
            }
        });
            // Messages from the other side arrive with sender name, text, date and type, and are
            // stored as not self.
            proxy.on("receive",
                new SubscriptionHandler4<String, String, String, Integer>() {
                    @Override
                    public void run(String sName, String sMessage, String sDate, Integer type) {
                        ReceiveMessage(sName, sMessage, sDate, false, type);
                    }
                },
                String.class, String.class, String.class, Integer.class
            );

            // This event carries no sender name; the message is stored as self under the USER_NAME
            // field.
            proxy.on("callreceive",
                new SubscriptionHandler3<String, String, Integer>() {
                    @Override
                    public void run(String sMessage, String sDate, Integer type) {
                        ReceiveMessage(USER_NAME, sMessage, sDate, true, type);

                    }
                },
                String.class, String.class, Integer.class
            );

            // The offline signal reaches the UI only while the app is in the foreground.
            proxy.on("offline",
                    new SubscriptionHandler() {
                        @Override
                        public void run() {
                            NotifyOffline();
                        }
                    }

            );

            // Passes the membership and status strings to the UI as a local broadcast.
            proxy.on("updateStatus",
                new SubscriptionHandler2<String, String>() {
                    @Override
                    public void run(String sMemberShip, String sStatus) {
                        updateStatus(sMemberShip, sStatus);

                    }
                },
                String.class, String.class
            );
    }


    private void updateStatus(String sMemberShip, String sStatus){
        Intent it = new Intent(UPDATE_STATUS);
        it.putExtra(MESSAGE_UPDATE_STATUS_INTENT, sStatus);
        it.putExtra(UPDATE_MEMBERSHIP, sMemberShip);
        LocalBroadcastManager.getInstance(this).sendBroadcast(it);
    }


    private void NotifyOffline(){
        Log.i("Test message", "NotifyOffline........................");

        boolean isBackGround = isAppIsInBackGround();
        if(!isBackGround) {
            Intent i1 = new Intent(MESSAGE_NOTIFY_OFFLINE_INTENT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i1);
            Log.i("Test message", isBackGround + "NotifyOffline........................");
        }
    }

    private void ReceiveMessage(String sName, String sMessage, String sDate, boolean self, int type){
         // A message containing 'Location#:' anywhere is dropped entirely: it is not stored,
         // broadcast or notified.
         if(sMessage.indexOf("Location#:")  <= -1) {
             ChatMessage message = new ChatMessage();
             message.setName(sName);
             message.setMessage(sMessage);
             // The stored date is the device's current time, not the server's sDate; its
             // 'yyyy-MM-dd HH:mm:ss' form makes text order equal time order for the database sort.
             String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
             message.setDate(timeStamp);
             message.setSelf(self);
             message.setType(type);
             // Saved under the current user's id so that getAllMessages returns it for that user.
             ChatUser user = ObbetiaApplication.getInstance().getPrefManager().getUser();
             message.setUserId(user.getUserId());
             // A new helper is created per message; addMessage closes its own database, and close
             // releases the helper.
             DbMessageHelper db = new DbMessageHelper(getApplicationContext());
             db.addMessage(message);
             db.close();
             boolean isBackGround = isAppIsInBackGround();
             String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
             // Strips today's date after saving, so the UI gets only ' HH:mm:ss' for a message
             // from today while the database keeps the full value.
             message.setDate(message.getDate().replaceFirst(currentDateTimeString, ""));
             // In the foreground the whole ChatMessage goes out as an Intent extra, which requires
             // it to be Serializable or Parcelable.
             if(!isBackGround) {
                 Intent receiveMessage = new Intent(MESSAGE_RECEIVE_INTENT);
                 receiveMessage.putExtra(MESSAGE_RECEIVE_OBJ, message);
                 LocalBroadcastManager.getInstance(this).sendBroadcast(receiveMessage);
             }
             else {
                 // app is in background, show the notification in notification tray
                 Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                 // Tapping the notification starts MainActivity in a new task, clearing any
                 // existing one.
                 resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                 notificationUtils = new NotificationUtils(getApplicationContext());
                 notificationUtils.showNotificationMessage(sName, sMessage, timeStamp, resultIntent);
             }

         }

    }


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Connectivity and Wi-Fi state changes both lead to the same reconnect check.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                OnNetworkChange();
            }
        }
    };

    private boolean isAppIsInBackGround(){
        return NotificationUtils.isAppIsInBackground(getApplicationContext());
    }

    public void SendMessage(String message, int type){
        // Invokes the hub's ClientSend with the text and a TnConfig message type; the done
        // callback does nothing.
        proxy.invoke("ClientSend", message, type).done(new Action<Void>() {
            @Override
            public void run(Void obj) throws Exception {
            }
        });
    }


    private void OnNetworkChange(){
        Log.i("Test Message Network: ", "OnNetworkChange ................................");

        ConnectionState connectionState = conn.getState();
        Log.i("Test Message Connection", "connectionState " + connectionState +"...................");

        int status = NetworkUtil.getConnectivityStatus(getApplicationContext());

        // Reconnects only when a mobile or Wi-Fi network is reported and the connection is
        // Disconnected; losing the network does nothing here.
        if ((status == NetworkUtil.TYPE_MOBILE) || (status == NetworkUtil.TYPE_WIFI)) {
            if(connectionState == ConnectionState.Disconnected){
                StartConnect();
            }

        }
    }
}
