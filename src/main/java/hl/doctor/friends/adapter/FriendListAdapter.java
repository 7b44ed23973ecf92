/*
 * Shows the friend list in a RecyclerView, with one row for each FriendsData in the caller's list,
 * bound by position. Each bind picks a type avatar and label from status. When imageUrl is set,
 * Glide loads the friend's picture over that avatar. Each bind also sets fresh tap and long-press
 * listeners for that item.
 */
package hl.doctor.friends.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import hl.doctor.R;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.lib.MyClickListener;
import hl.doctor.utils.ConstantUtils;

import java.util.List;

/**
 * 好友列表: avatar, name (with the remark when there is one) and person type. A tap passes the
 * FriendsData to onItemClick, a long press passes it with the row view to onItemLongClick.
 */
public class FriendListAdapter extends RecyclerView.Adapter<FriendListAdapter.ViewHolder> {

    /**
     * Used for Glide requests, which follow this context's lifecycle.
     */
    private Context mContext;

    /**
     * Held by reference; the caller refills it and calls notifyDataSetChanged.
     */
    private List<FriendsData> mFriendList;

    /**
     * May be null; both row listeners check it before calling.
     */
    private RecyclerViewInterface clickListener;

    public FriendListAdapter(Context context, List<FriendsData> friendList, RecyclerViewInterface clickListener) {
        this.mContext = context;
        this.mFriendList = friendList;
        this.clickListener = clickListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        LinearLayout linearFriend;

        ImageView imageHeader;

        TextView textName, textType;

        public ViewHolder(View itemView) {
            super(itemView);
            linearFriend = itemView.findViewById(R.id.linear_friend_list_item);
            imageHeader = itemView.findViewById(R.id.image_friend_list_header);
            textName = itemView.findViewById(R.id.text_friend_list_name);
            textType = itemView.findViewById(R.id.text_friend_list_type);
        }
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_friend_list, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final FriendsData friendsData = mFriendList.get(position);

        String name = friendsData.getName();
        // A remark is shown in front with the name in brackets: remark R and name N give "R(N)".
        // An empty or null remark leaves just the name.
        if (!TextUtils.isEmpty(friendsData.getRemark())) {
            name = friendsData.getRemark() + "(" + name + ")";
        }
        viewHolder.textName.setText(name);

        // Status decides both the fallback avatar and the type label, and any value other than
        // doctor or volunteer counts as user.
        int headerResource;
        if (friendsData.getStatus() == ConstantUtils.STATUS_DOCTOR) {
            headerResource = R.drawable.doctor;
            viewHolder.textType.setText(R.string.doctor);
        } else if (friendsData.getStatus() == ConstantUtils.STATUS_VOLUNTEER) {
            headerResource = R.drawable.volunteer;
            viewHolder.textType.setText(R.string.volunteer);
        } else {
            headerResource = R.drawable.user;
            viewHolder.textType.setText(R.string.user);
        }
        // The picture replaces the type avatar when there is one; a failed load shows the type
        // avatar again.
        if (!TextUtils.isEmpty(friendsData.getImageUrl())) {
            Glide.with(mContext).load(friendsData.getImageUrl())
                    .placeholder(headerResource)
                    .error(headerResource)
                    .into(viewHolder.imageHeader);
        } else {
            // Clearing cancels any load still pending on a recycled view, so a picture for an
            // earlier item cannot replace this avatar.
            Glide.with(mContext).clear(viewHolder.imageHeader);
            viewHolder.imageHeader.setImageResource(headerResource);
        }

        // Listeners are set on every bind so that they capture this position's friendsData rather
        // than that of the row's earlier item.
        viewHolder.linearFriend.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(friendsData);
                }
            }
        }));
        viewHolder.linearFriend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemLongClick(friendsData, v);
                }
                // Returning true consumes the long press, so no tap follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFriendList.size();
    }
}
