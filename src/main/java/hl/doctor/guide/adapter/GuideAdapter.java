/*
 * Feeds the guide pager one page per drawable id, each page an inflated image view into which
 * Glide loads the drawable with a placeholder and a cross-fade. The item count comes from the
 * counts argument, not from the array length, so counts must not exceed the array length or
 * binding a page past its end throws ArrayIndexOutOfBoundsException.
 */
package hl.doctor.guide.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import hl.doctor.R;

import org.apache.log4j.Logger;

public class GuideAdapter extends RecyclerView.Adapter<GuideAdapter.ViewHolder> {
    private static Logger logger = Logger.getLogger(GuideAdapter.class);

    private Context mContext;
    private int COUNTS = 0;//引导图个数
    private int[] resourceIDs = new int[]{};

    public GuideAdapter(Context context, int counts, int[] imgId) {
        mContext = context;
        COUNTS = counts;
        resourceIDs = imgId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GuideAdapter.ViewHolder holder, final int position) {
        // Boxing the id as Integer makes Glide load it as a resource id; with the memory cache
        // left on, returning to a page can reuse its decoded image.
        Glide.with(mContext)
                .load(Integer.valueOf(resourceIDs[position]))
                .placeholder(R.drawable.loading)
                .skipMemoryCache(false)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return COUNTS;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.guide_image);
        }
    }
}
