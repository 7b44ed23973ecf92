/*
 * Binds FriendsData items into one shared row layout for four kinds of list, and the type given at
 * construction chooses which parts are visible. Each getView reuses a recycled row through the
 * ViewHolder kept in its tag. It first hides every optional part, then shows the parts that the
 * type needs and wires their clicks to friendListener with the row's item. The adapter never
 * changes an item and sends nothing itself; it only passes taps on to the listener.
 */
package hl.doctor.friends.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.friends.bean.FriendsData;
import hl.doctor.utils.ConstantUtils;

import java.util.List;

/**
 * 好友相关列表的适配器, over the caller's own list. The type (ConstantUtils.ADAPTER_TYPE_*) picks
 * what a row shows:
 * 1 system notices: title, text (held in tel) and an unread mark; taps are left to the list's
 * item click listener.
 * 2 search results: an add button.
 * 3 friends: a tap opens the chat, a delete button.
 * 4 friend requests: agree and refuse buttons while unanswered, the answer afterwards.
 */
public class FriendAdapter extends ArrayAdapter<FriendsData> {

    // 好友申请的答复, sent as the agree request's status (0 = unanswered)
    public static final int AGREE = 1;
    /**
     * getView also compares AGREE and REFUSE with getAgree() when it binds a request row, so they
     * must match the values stored in FriendsData.agree.
     */
    public static final int REFUSE = 2;

    // 条目布局资源ID
    private int resourceID;

    /**
     * One of the ConstantUtils.ADAPTER_TYPE_* values; a value that matches none leaves only the
     * name set and every optional part hidden.
     */
    private int type;

    /**
     * May stay null; every click handler checks it, and the buttons then do nothing.
     */
    private FriendInterface friendListener;

    /**
     * resource must contain all eight view IDs that getView looks up, because they are used
     * without null checks; objects is the caller's list, read through getItem.
     */
    public FriendAdapter(Context context, int resource, List<FriendsData> objects, int type) {
        super(context, resource, objects);
        this.resourceID = resource;
        this.type = type;
    }

    public void setFriendListener(FriendInterface friendListener) {
        this.friendListener = friendListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // Inflation and the eight lookups happen only for a new row; a recycled row gets its
        // holder back from the tag set below.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceID, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageHeader = view.findViewById(R.id.image_friend_info_header);
            viewHolder.textName = view.findViewById(R.id.text_friend_info_name);
            viewHolder.textSubtitle = view.findViewById(R.id.text_friend_info_subtitle);
            viewHolder.textState = view.findViewById(R.id.text_friend_info_state);
            viewHolder.buttonAgree = view.findViewById(R.id.button_friend_info_agree);
            viewHolder.buttonRefuse = view.findViewById(R.id.button_friend_info_refuse);
            viewHolder.buttonAdd = view.findViewById(R.id.button_friend_info_add);
            viewHolder.buttonDelete = view.findViewById(R.id.button_friend_info_delete);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final FriendsData friendsData = getItem(position);

        // Every part is reset on each bind, because a recycled row may come from another item.
        viewHolder.textName.setText(friendsData.getName());
        viewHolder.textState.setVisibility(View.GONE);
        viewHolder.buttonAgree.setVisibility(View.GONE);
        viewHolder.buttonRefuse.setVisibility(View.GONE);
        viewHolder.buttonAdd.setVisibility(View.GONE);
        viewHolder.buttonDelete.setVisibility(View.GONE);
        // Only friends rows have a row click listener, so a reused row drops any earlier one here.
        view.setOnClickListener(null);
        // Setting a listener, even null, makes a view clickable. Turning that off lets a notice
        // row's tap reach the list's own item click listener instead of being taken by the row
        // view.
        view.setClickable(false);

        // For system notices the header is always the system image, and tel holds the notice text
        // that is shown as the subtitle.
        if (type == ConstantUtils.ADAPTER_TYPE_CHAT) {
            viewHolder.imageHeader.setImageResource(R.drawable.system_header);
            viewHolder.textSubtitle.setText(friendsData.getTel());
            if (!friendsData.isRead()) {
                viewHolder.textState.setVisibility(View.VISIBLE);
                viewHolder.textState.setText("未读");
            }
        } else if (type == ConstantUtils.ADAPTER_TYPE_SEARCH) {
            viewHolder.imageHeader.setImageResource(getHeaderResource(friendsData.getStatus()));
            viewHolder.textSubtitle.setText(friendsData.getTel());
            // A person who is already a friend gets a label instead of the add button, so that row
            // cannot send a request.
            if (friendsData.isFriend()) {
                viewHolder.textState.setVisibility(View.VISIBLE);
                viewHolder.textState.setText("已是好友");
            } else {
                viewHolder.buttonAdd.setVisibility(View.VISIBLE);
                // Each bind creates new listeners that capture this row's friendsData, replacing
                // those of the item the recycled row showed before.
                viewHolder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (friendListener != null) {
                            friendListener.sendApplyFriendNotice(friendsData);
                        }
                    }
                });
            }
        } else if (type == ConstantUtils.ADAPTER_TYPE_FRIENDS) {
            viewHolder.imageHeader.setImageResource(getHeaderResource(friendsData.getStatus()));
            viewHolder.textSubtitle.setText(friendsData.getTel());
            viewHolder.buttonDelete.setVisibility(View.VISIBLE);
            viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friendListener != null) {
                        friendListener.sendDeleteFriendNotice(friendsData);
                    }
                }
            });
            // A tap on the row itself opens the chat, while the delete button takes its own taps.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friendListener != null) {
                        friendListener.jumpChatRoom(friendsData);
                    }
                }
            });
        } else if (type == ConstantUtils.ADAPTER_TYPE_NOTICE) {
            viewHolder.imageHeader.setImageResource(getHeaderResource(friendsData.getStatus()));
            // The subtitle is the person type with the friend marker appended; for a doctor who is
            // already a friend it reads the doctor string followed by " 已是好友".
            String subtitle = getPersonType(friendsData.getStatus());
            if (friendsData.isFriend()) {
                subtitle += " 已是好友";
            }
            viewHolder.textSubtitle.setText(subtitle);
            // 0 means unanswered, so both answer buttons show; after an answer the row shows the
            // result instead.
            if (friendsData.getAgree() == 0) {
                viewHolder.buttonAgree.setVisibility(View.VISIBLE);
                viewHolder.buttonRefuse.setVisibility(View.VISIBLE);
                viewHolder.buttonAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (friendListener != null) {
                            friendListener.sendAgreeFriendNotice(friendsData, AGREE);
                        }
                    }
                });
                viewHolder.buttonRefuse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (friendListener != null) {
                            friendListener.sendAgreeFriendNotice(friendsData, REFUSE);
                        }
                    }
                });
            } else {
                viewHolder.textState.setVisibility(View.VISIBLE);
                // Any nonzero value other than AGREE is shown as refused.
                viewHolder.textState.setText(friendsData.getAgree() == AGREE ? "已同意" : "已拒绝");
            }
        }
        return view;
    }

    /**
     * Only doctor and volunteer have their own picture; every other status value gets the user
     * picture.
     */
    private int getHeaderResource(int status) {
        if (status == ConstantUtils.STATUS_DOCTOR) {
            return R.drawable.doctor;
        } else if (status == ConstantUtils.STATUS_VOLUNTEER) {
            return R.drawable.volunteer;
        }
        return R.drawable.user;
    }

    /**
     * Uses the same mapping as getHeaderResource but returns the type name from string resources.
     */
    private String getPersonType(int status) {
        if (status == ConstantUtils.STATUS_DOCTOR) {
            return getContext().getString(R.string.doctor);
        } else if (status == ConstantUtils.STATUS_VOLUNTEER) {
            return getContext().getString(R.string.volunteer);
        }
        return getContext().getString(R.string.user);
    }

    // 缓存类，缓存条目中的控件
    class ViewHolder {
        /**
         * Filled once for each inflated row and kept in the row's tag.
         */
        ImageView imageHeader;
        TextView textName, textSubtitle, textState;
        Button buttonAgree, buttonRefuse, buttonAdd, buttonDelete;
    }
}
