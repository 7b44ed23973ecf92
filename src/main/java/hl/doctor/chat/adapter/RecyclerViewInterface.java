/*
 * Tap and long-press callbacks for room rows, passing the bound item as an Object.
 */
package hl.doctor.chat.adapter;

import android.view.View;

public interface RecyclerViewInterface {
    void onItemClick(Object data);
    void onItemLongClick(Object data, View view);
}
