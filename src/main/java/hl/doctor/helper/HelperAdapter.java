/*
 * Builds list rows for helpers in an ArrayAdapter, recycling row views through a ViewHolder stored
 * in each view's tag. Each row shows a role icon, masks the name and phone number, and forwards
 * taps on the row and on its call, chat and position parts to the HelperInterface passed in. Rows
 * of helpers who have responded get an accent background and show their call and chat parts; other
 * rows hide them. Listeners are rebuilt on every getView call so a recycled row always reports its
 * current item and position.
 */
package hl.doctor.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.lib.MyClickListener;

import java.util.List;

import org.apache.log4j.Logger;

public class HelperAdapter extends ArrayAdapter<HelperData> {
    private Logger logger = Logger.getLogger(getClass());

    /**
     * Layout inflated for each new row; it must contain every id looked up in getView.
     */
    private final int resourceId;
    private HelperInterface helperInterface;

    public HelperAdapter(Context context, int textViewResourceId, List<HelperData> objects, HelperInterface helperInterface) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
        this.helperInterface = helperInterface;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;

        // A null convertView means there is no row to reuse, so one is inflated and its child
        // lookups are cached in the tag; otherwise the cached holder is read back.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.linear_helper = view.findViewById(R.id.linear_helper);
            viewHolder.helper_type = view.findViewById(R.id.helper_type);
            viewHolder.helper_user = view.findViewById(R.id.helper_user);
            viewHolder.helper_tel = view.findViewById(R.id.helper_tel);
            viewHolder.helper_tel2g = view.findViewById(R.id.helper_tel2g);
            viewHolder.helper_chat = view.findViewById(R.id.helper_chat);
            viewHolder.helper_postion = view.findViewById(R.id.helper_postion);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        final HelperData helperdata = getItem(position);

        // The row, call and chat taps go through MyClickListener, while the position tap below
        // uses a plain View.OnClickListener.
        view.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                helperInterface.click_net(position, helperdata, view);
            }
        }));
        // type must not be null; any type other than "doc" shows the volunteer icon. Recycled rows
        // are reset in the else branches here and below.
        if (!helperdata.type.equals("doc")) {
            viewHolder.helper_type.setImageResource(R.drawable.volunteer);
        } else {
            viewHolder.helper_type.setImageResource(R.drawable.doctor);
        }
        if (TextUtils.isEmpty(helperdata.user)) {
            viewHolder.helper_user.setText("***");
        } else {
            // Only the first character of the name is kept, e.g. "Wang" becomes "W***"; an empty
            // or null name shows "***" alone.
            viewHolder.helper_user.setText(helperdata.user.substring(0, 1) + "***");
        }
        // Keeps the first three characters and everything from index 7 on, e.g. 13812345678
        // becomes 138****5678; tel must be non-null and at least 7 characters long or substring
        // throws.
        viewHolder.helper_tel.setText(helperdata.tel.substring(0, 3) + "****" + helperdata.tel.substring(7));
        viewHolder.helper_tel2g.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                helperInterface.click_2g(position, helperdata, view);
            }
        }));
        viewHolder.helper_chat.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
            @Override
            public void onAntiClick(View view) {
                helperInterface.click_chat(position, helperdata, view);
            }
        }));
        // Captured so the position callback receives the whole row view, whereas the call and chat
        // callbacks receive the tapped part they were set on.
        final View itemView = view;
        viewHolder.helper_postion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helperInterface.click_postion(position, helperdata, itemView);
            }
        });

        if (helperdata.isRespond) {
            viewHolder.linear_helper.setBackgroundResource(R.color.colorAccent);

            viewHolder.helper_chat.setVisibility(View.VISIBLE);
            viewHolder.helper_tel2g.setVisibility(View.VISIBLE);
        } else {
            // Clearing the background undoes an accent a recycled row may still carry from a
            // responded helper.
            viewHolder.linear_helper.setBackground(null);
            viewHolder.helper_chat.setVisibility(View.GONE);
            viewHolder.helper_tel2g.setVisibility(View.GONE);
        }

        return view;
    }

    class ViewHolder {
        LinearLayout linear_helper;
        ImageView helper_type;
        TextView helper_user;
        TextView helper_tel;
        LinearLayout helper_tel2g;
        LinearLayout helper_chat;
        LinearLayout helper_postion;
    }
}
