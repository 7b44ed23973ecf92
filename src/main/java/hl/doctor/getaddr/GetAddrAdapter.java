/*
 * Shows a list of resolved addresses with their latitude and longitude in a RecyclerView, followed
 * by one footer row that holds a loading progress bar. getItemCount reports one more row than the
 * list, getItemViewType marks that extra last position as the footer, and onCreateViewHolder and
 * onBindViewHolder branch on the same type. Tapping an address text passes its coordinates and
 * text to the GetAddrInterface given at construction.
 */
package hl.doctor.getaddr;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.R;

import java.util.List;

public class GetAddrAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final int TYPE_CONTENT = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Kept as passed, not copied, and must not be null; its current size decides where the footer
     * sits.
     */
    List<GetAddrData> list;
    public GetAddrInterface getAddrInterface;

    public GetAddrAdapter(List<GetAddrData> data, GetAddrInterface getAddrInterface) {
        list = data;
        this.getAddrInterface = getAddrInterface;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the position just past the last item: with 3 addresses, positions 0 to 2
        // are content and 3 is the footer.
        if (position == list.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CONTENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_FOOTER) {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_data_foot, viewGroup, false);
            return new GetAddrAdapter.FootViewHolder(view);
        } else {
            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_getaddr, viewGroup, false);
            return new GetAddrAdapter.DataViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Footer rows get no binding, so the progress bar keeps the state its layout gives it.
        if (getItemViewType(position) != TYPE_FOOTER) {
            final GetAddrAdapter.DataViewHolder dataViewHolder = (GetAddrAdapter.DataViewHolder) holder;
            final GetAddrData getaddr = list.get(position);

            dataViewHolder.getaddr_addr.setText(getaddr.addr);
            // A new listener is set on each bind so a recycled row reports the address it now
            // shows, not the one it showed before.
            dataViewHolder.getaddr_addr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAddrInterface.click_show(getaddr.lat, getaddr.lon, getaddr.addr);
                }
            });
            // Concatenating with an empty string gives the double's default text form, e.g. 31.2
            // becomes "31.2".
            dataViewHolder.getaddr_lat.setText(getaddr.lat + "");
            dataViewHolder.getaddr_lon.setText(getaddr.lon + "");
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so an empty list still shows the footer alone.
        return list.size() + 1;
    }

    private class DataViewHolder extends RecyclerView.ViewHolder {
        public TextView getaddr_addr, getaddr_lat, getaddr_lon;

        public DataViewHolder(View itemView) {
            super(itemView);
            getaddr_addr = itemView.findViewById(R.id.getaddr_addr);
            getaddr_lat = itemView.findViewById(R.id.getaddr_lat);
            getaddr_lon = itemView.findViewById(R.id.getaddr_lon);
        }
    }

    private class FootViewHolder extends RecyclerView.ViewHolder {

        private ContentLoadingProgressBar progressBar;

        public FootViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.pb_progress);
        }
    }
}
