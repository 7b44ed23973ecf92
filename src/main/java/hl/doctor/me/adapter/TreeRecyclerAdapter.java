package hl.doctor.me.adapter;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.me.bean.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * 树形列表适配器. The nodes of the caller's list are linked by pId and shown in tree order; only
 * nodes whose ancestors are all expanded are rows. Tapping a row with children expands or
 * collapses it. Nodes above defaultExpandLevel (roots are level 0) start expanded. The icon is
 * iconExpand or iconNoExpand for nodes with children and -1 for leaves. The adapter works on the
 * caller's Node objects, so their check state can be read back from the caller's list.
 */
public abstract class TreeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context mContext;

    private List<Node> mAllNodes;

    private List<Node> mVisibleNodes = new ArrayList<>();

    private int iconExpand = -1;
    private int iconNoExpand = -1;

    public TreeRecyclerAdapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel, int iconExpand, int iconNoExpand) {
        this.mContext = context;
        this.mAllNodes = datas;
        this.iconExpand = iconExpand;
        this.iconNoExpand = iconNoExpand;
        buildTree(defaultExpandLevel);
    }

    public TreeRecyclerAdapter(RecyclerView mTree, Context context, List<Node> datas, int defaultExpandLevel) {
        this(mTree, context, datas, defaultExpandLevel, -1, -1);
    }

    public abstract void onBindViewHolder(Node node, RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Node node = mVisibleNodes.get(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandOrCollapse(holder.getAdapterPosition());
            }
        });
        onBindViewHolder(node, holder, position);
    }

    @Override
    public int getItemCount() {
        return mVisibleNodes.size();
    }

    /**
     * 勾选节点: the node and all its descendants take the state, and each ancestor is checked
     * while any of its children is.
     */
    public void setChecked(Node node, boolean checked) {
        setNodeChecked(node, checked);
        Node parent = node.getParent();
        while (parent != null) {
            boolean anyChecked = false;
            for (Object child : parent.getChildren()) {
                anyChecked |= ((Node) child).isCheck();
            }
            parent.setCheck(anyChecked);
            parent = parent.getParent();
        }
        notifyDataSetChanged();
    }

    private void setNodeChecked(Node node, boolean checked) {
        node.setCheck(checked);
        for (Object child : node.getChildren()) {
            setNodeChecked((Node) child, checked);
        }
    }

    private void expandOrCollapse(int position) {
        if (position < 0 || position >= mVisibleNodes.size()) {
            return;
        }
        Node node = mVisibleNodes.get(position);
        if (!node.isLeaf()) {
            node.setExpand(!node.isExpand());
            setNodeIcon(node);
            refreshVisibleNodes();
            notifyDataSetChanged();
        }
    }

    private void buildTree(int defaultExpandLevel) {
        for (Node node : mAllNodes) {
            node.getChildren().clear();
            node.setParent(null);
        }
        for (Node parent : mAllNodes) {
            for (Node child : mAllNodes) {
                if (child != parent && child.getpId().equals(parent.getId())) {
                    parent.getChildren().add(child);
                    child.setParent(parent);
                }
            }
        }
        for (Node node : mAllNodes) {
            int level = 0;
            for (Node parent = node.getParent(); parent != null; parent = parent.getParent()) {
                level++;
            }
            node.setLevel(level);
            if (level < defaultExpandLevel) {
                node.setExpand(true);
            }
            setNodeIcon(node);
        }
        refreshVisibleNodes();
    }

    private void setNodeIcon(Node node) {
        if (node.isLeaf()) {
            node.setIcon(-1);
        } else {
            node.setIcon(node.isExpand() ? iconExpand : iconNoExpand);
        }
    }

    private void refreshVisibleNodes() {
        mVisibleNodes.clear();
        for (Node node : mAllNodes) {
            if (node.isRoot()) {
                addVisible(node);
            }
        }
    }

    private void addVisible(Node node) {
        mVisibleNodes.add(node);
        if (node.isExpand()) {
            for (Object child : node.getChildren()) {
                addVisible((Node) child);
            }
        }
    }
}
