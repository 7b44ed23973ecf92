/*
 * Binds tree nodes to rows that show a checkbox, an optional icon and a name, plus a text box for
 * the free-text "other" chronic condition. The base adapter calls the node-taking onBindViewHolder
 * for each row. A click on the checkbox goes back through the inherited setChecked. The "other"
 * text is read from, and edits are reported to, a ChronicOtherListener given through setListener.
 * Without a listener the box is not filled and edits go nowhere.
 */
package hl.doctor.me.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.R;
import hl.doctor.me.bean.Node;

import java.util.List;

public class HealthChronicRecyclerAdapter extends TreeRecyclerAdapter {

    /**
     * Optional; every use below checks it for null first.
     */
    private ChronicOtherListener listener;

    /**
     * Both constructors pass their arguments unchanged to the base adapter; the only state this
     * class adds is the listener.
     */
    public HealthChronicRecyclerAdapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel, int iconExpand, int iconNoExpand) {
        super(mTree, context, datas, defaultExpandLevel, iconExpand, iconNoExpand);
    }

    public HealthChronicRecyclerAdapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel) {
        super(mTree, context, datas, defaultExpandLevel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent. Every viewType gets the same checkbox row layout.
        return new ChronicViewHolder(View.inflate(mContext, R.layout.item_multiple_checkbox, null));
    }

    @Override
    public void onBindViewHolder(final Node node, RecyclerView.ViewHolder holder, int position) {
        final ChronicViewHolder viewHolder = (ChronicViewHolder) holder;
        // Set again on each bind because holders are reused for other nodes. isChecked is read
        // after the click has already toggled the box, so setChecked receives the new state for
        // this row's node.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(node, viewHolder.checkBox.isChecked());
            }
        });

        // The check state is always taken from the node, because a reused holder still shows the
        // previous row's state.
        if (node.isCheck()) {
            viewHolder.checkBox.setChecked(true);
        } else {
            viewHolder.checkBox.setChecked(false);
        }

        // -1 means the node has no icon. INVISIBLE rather than GONE keeps the icon's space, so the
        // names stay aligned.
        if (node.getIcon() == -1) {
            viewHolder.imageIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.imageIcon.setVisibility(View.VISIBLE);
            viewHolder.imageIcon.setImageResource(node.getIcon());
        }

        viewHolder.titleLabel.setText(node.getName());

        // The box is filled from the listener before the watcher below is added, so this setText
        // is not reported back through that watcher.
        if (node.getName().equals(mContext.getString(R.string.chronic_other))
                && node.isCheck()) {
            viewHolder.otherEdit.setVisibility(View.VISIBLE);
            if (listener != null) {
                viewHolder.otherEdit.setText(listener.setChronicOtherText());
            }
            viewHolder.otherEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (listener != null) {
                        // An emptied box is reported as 无 rather than as an empty string.
                        if (!TextUtils.isEmpty(viewHolder.otherEdit.getText())) {
                            listener.getChronicOtherText(viewHolder.otherEdit.getText().toString());
                        }else {
                            listener.getChronicOtherText("无");
                        }
                    }
                }
            });
        } else {
            viewHolder.otherEdit.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the four views of one checkbox row, looked up once when the row is created.
     */
    class ChronicViewHolder extends RecyclerView.ViewHolder {

        public CheckBox checkBox;
        public TextView titleLabel;
        public ImageView imageIcon;
        public EditText otherEdit;

        public ChronicViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            titleLabel = itemView.findViewById(R.id.checkbox_label);
            imageIcon = itemView.findViewById(R.id.tree_icon);
            otherEdit = itemView.findViewById(R.id.checkbox_edit);
        }
    }

    public void setListener(ChronicOtherListener listener){
        this.listener = listener;
    }

    /**
     * setChronicOtherText supplies the text shown when the box appears; getChronicOtherText
     * receives the text after each change.
     */
    public interface ChronicOtherListener {
        String setChronicOtherText();
        void getChronicOtherText(String text);
    }

}
