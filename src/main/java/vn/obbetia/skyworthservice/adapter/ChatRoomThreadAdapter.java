/*
 * Feeds a RecyclerView of chat messages held in a list the caller supplies. getItemViewType packs
 * bit flags for each message (sent by self, file, image file). onCreateViewHolder picks one of two
 * row layouts from the self bit alone. onBindViewHolder fills the row, loading image files from
 * the media server through the shared Volley ImageLoader. The list is read by reference, so the
 * caller must notify the adapter after changing it.
 */
package vn.obbetia.skyworthservice.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import vn.obbetia.skyworthservice.R;
import vn.obbetia.skyworthservice.livechat247.ChatMessage;
import vn.obbetia.skyworthservice.livechat247.ObbetiaApplication;
import vn.obbetia.skyworthservice.livechat247.TnConfig;

public class ChatRoomThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Bit flags OR-ed into the view type: SELF 1, PICTURE 2, FILE 4, so each combination gives a
     * distinct number.
     */
    private  int SELF = 1;
    /**
     * Day of month as a string, set again by every constructor call; being static, it is shared by
     * all instances.
     */
    private static String today;
    private int PICTURE = 2;
    private int FILE = 4;
    /**
     * Taken from the application singleton when the field is initialized; onBindViewHolder fetches
     * it again if it is null.
     */
    ImageLoader imageLoader = ObbetiaApplication.getInstance().getImageLoader();
    private Context mContext;
    private ArrayList<ChatMessage> messageArrayList;
    /**
     * Looks up the three child views once per inflated row; both row layouts need the message,
     * timestamp and image ids, or the fields come back null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView timestamp;
        TextView message;
        NetworkImageView image;
        public ViewHolder(View view) {
            super(view);
            message = (TextView) itemView.findViewById(R.id.message);
            timestamp = (TextView) itemView.findViewById(R.id.timestamp);
            image = (NetworkImageView) itemView.findViewById(R.id.image);
        }
    }
    public ChatRoomThreadAdapter(Context mContext, ArrayList<ChatMessage> messageArrayList) {
        this.mContext = mContext;
        this.messageArrayList = messageArrayList;
        Calendar now = Calendar.getInstance();
        today = String.valueOf(now.get(Calendar.DAY_OF_MONTH));
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // view type is to identify where to render the chat message
        // left or right
        if ((SELF & viewType) == SELF) {
            // self message
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_self, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_item_other, parent, false);
        }
        return new ViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messageArrayList.get(position);
        // Starts at 0, the view type of a text message from the other side.
        int returnInt = 0;
        if(message.isSelf()){
            returnInt |= SELF;

        }

        if(message.getType() == TnConfig.MESSAGE_TYPE_FILE){
            returnInt |= FILE ;
            String extension= "";
            // The extension is the text from the last dot onward; i > 0 skips a name whose only
            // dot is at index 0, so '.png' alone gets no extension.
            int i = message.getMessage().lastIndexOf('.');
            if (i > 0) {
                extension = message.getMessage().substring(i);
            }

            String[] strImgExtension = {".jpg", ".png", ".gif", ".jpeg"};
            // Lowercasing makes the check case-insensitive: 'photo.JPG' sent by self yields 1 | 4
            // | 2 = 7.
            if(Arrays.asList(strImgExtension).contains(extension.toLowerCase()))
            {
                returnInt |= PICTURE ;
            }

        }
        return returnInt;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messageArrayList.get(position);
        // Repeats the extension test of getItemViewType so the bound content matches the chosen
        // view type.
        if(message.getType() == TnConfig.MESSAGE_TYPE_FILE){
            String extension= "";
            int i = message.getMessage().lastIndexOf('.');
            if (i > 0) {
                extension = message.getMessage().substring(i);
            }

            String[] strImgExtension = {".jpg", ".png", ".gif", ".jpeg"};
            Log.i("extension", "................................................................" + extension);
            if(Arrays.asList(strImgExtension).contains(extension.toLowerCase()))
            {
                if(imageLoader == null)
                    imageLoader = ObbetiaApplication.getInstance().getImageLoader();
                ((ViewHolder) holder).image.setImageUrl(TnConfig.IMG_URL + message.getMessage(), imageLoader);
                ((ViewHolder) holder).message.setVisibility(View.GONE);
            }
            else
            {
                ((ViewHolder) holder).message.setText(message.getMessage());
            }
        }
        else {
            ((ViewHolder) holder).message.setText(message.getMessage());
        }
        String strName = "";
        // TextUtils.isEmpty covers both null and empty names, so the label is either 'name, date'
        // or just the date.
        if(!TextUtils.isEmpty(message.getName())){
            strName = message.getName() + ", ";
        }
        // Displaying the user name and timestamp
        String timestamp= strName + message.getDate();
        ((ViewHolder) holder).timestamp.setText(timestamp);
    }
    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }


}
