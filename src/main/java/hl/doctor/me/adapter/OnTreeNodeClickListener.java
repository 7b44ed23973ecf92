/*
 * Callback that receives a tree Node together with an int position.
 */
package hl.doctor.me.adapter;

import hl.doctor.me.bean.Node;

public interface OnTreeNodeClickListener {
    void onClick(Node node, int position);
}
