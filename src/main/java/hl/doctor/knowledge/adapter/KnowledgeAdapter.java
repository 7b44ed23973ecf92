/*
 * Feeds a RecyclerView a list of knowledge entries followed by one footer row that shows load-more
 * status. getItemCount adds one slot to the list size, and getItemViewType marks that last slot as
 * the footer, so onCreateViewHolder inflates either an entry row or the footer. Entry rows show
 * title, formatted time and author, plus either a video frame or a still image chosen by the style
 * field, and they pass clicks to the listener. updateList appends pages and sets hasMore; the
 * footer reads that flag, and a delayed main-thread task later hides the end-of-data tip and
 * resets the flags.
 */
package hl.doctor.knowledge.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import hl.doctor.R;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.knowledge.bean.Knowledge;
import hl.doctor.lib.MyClickListener;
import hl.doctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types returned by getItemViewType: 0 for an entry row and 1 for the footer.
     */
    private int normalType = 0;
    private int footType = 1;
    private int videoType = 2;
    private Context mContext;
    List<Knowledge> mKnowledgeList;
    /**
     * Decides the footer text: loading while true, end-of-data while false. It is set back to true
     * one second after the end-of-data tip appears.
     */
    private boolean hasMore = true;
    /**
     * Cleared while the footer shows the loading state and set again once the end-of-data tip is
     * hidden; read through isFadeTips.
     */
    private boolean fadeTips = true;
    /**
     * Bound to the main looper so the delayed footer task changes views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private int lastVisibleItemPosition;
    private static final int VIEW_ITEM = 0;
    RecyclerViewInterface clickListener;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_FINISH = -1;

    public KnowledgeAdapter(Context context, List<Knowledge> list, RecyclerViewInterface listener){
        this.mContext = context;
        this.mKnowledgeList = list;
        clickListener = listener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than normalType gets the footer layout, so there are only two row kinds.
        if(viewType == normalType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_knowledge, parent, false);
            return new KnowledgeAdapter.ViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footview, parent, false);
            return new KnowledgeAdapter.FootHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // With an empty list nothing is bound, not even the footer at position 0, so its view
        // keeps whatever it last showed.
        if (mKnowledgeList.size()>0){
            if (holder instanceof KnowledgeAdapter.ViewHolder){
                Knowledge knowledge = mKnowledgeList.get(position);
                KnowledgeAdapter.ViewHolder viewHolder = (KnowledgeAdapter.ViewHolder) holder;

                viewHolder.textTitle.setText(knowledge.getTitle());
                viewHolder.textTime.setText(Utils.getChatRoomMsgTime(knowledge.getTime()));
                viewHolder.textAuthor.setText(knowledge.getAuthor());

                // The listener is set again on every bind, so a recycled row reports the entry it
                // now shows.
                viewHolder.linearKnowledgeItem.setOnClickListener(new MyClickListener(new MyClickListener.AntiClickListener() {
                    @Override
                    public void onAntiClick(View view) {
                        if (clickListener != null){
                            clickListener.onItemClick(knowledge);
                        }
                    }
                }));

                // Style "1" marks a video entry. Its image URL goes to the video view as a still
                // frame taken at 1000 microseconds through Glide's frame option, and the image
                // view is hidden. An empty or other style uses the image view instead.
                if (!TextUtils.isEmpty(knowledge.getStyle()) && knowledge.getStyle().equals("1")){
                    viewHolder.videoKnowledge.setVisibility(View.VISIBLE);
                    viewHolder.imageKnowledge.setVisibility(View.GONE);
                    Glide.with(mContext)
                            .setDefaultRequestOptions(new RequestOptions()
                                            .frame(1*1000).centerCrop()
                                            .error(R.drawable.tips_no_image)
                                            .placeholder(R.drawable.loading)
                            ).load(knowledge.getImage())
                            .error(R.drawable.tips_no_image)
                            .into(viewHolder.videoKnowledge);
                }else{
                    viewHolder.imageKnowledge.setVisibility(View.VISIBLE);
                    viewHolder.videoKnowledge.setVisibility(View.GONE);
                    // An empty image string shows the no-image drawable directly instead of
                    // parsing a blank URI.
                    if (!TextUtils.isEmpty(knowledge.getImage())){
                        Glide.with(mContext)
                                .load(Uri.parse(knowledge.getImage()))
                                .placeholder(R.drawable.loading)
                                .error(R.drawable.tips_no_image)
                                .into(viewHolder.imageKnowledge);
                    }else{
                        Glide.with(mContext)
                                .load(R.drawable.tips_no_image)
                                .into(viewHolder.imageKnowledge);
                    }
                }
            }else if (holder instanceof FootHolder){
                FootHolder footHolder = (FootHolder) holder;
                if(hasMore){
                    fadeTips = false;
                    if(mKnowledgeList.size() > 0){
                        footHolder.textLoadTips.setVisibility(View.VISIBLE);
                        footHolder.textLoadTips.setText("正在加载中...");
                        footHolder.progressBar.setVisibility(View.VISIBLE);
                    }else{
                        footHolder.progressBar.setVisibility(View.GONE);
                        footHolder.textLoadTips.setVisibility(View.GONE);
                    }
                }else{
                    if(mKnowledgeList.size() > 0){
                        footHolder.progressBar.setVisibility(View.GONE);
                        footHolder.textLoadTips.setText("没有更多数据了");
                        // After one second the tip is hidden and both flags reset. The next footer
                        // bind then shows the loading state again, unless updateList has passed
                        // false once more.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                footHolder.textLoadTips.setVisibility(View.GONE);
                                fadeTips = true;
                                hasMore = true;
                            }
                        },1000);
                    }else{
                        footHolder.progressBar.setVisibility(View.GONE);
                        footHolder.textLoadTips.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    public boolean isFadeTips() {
        return fadeTips;
    }

    @Override
    public int getItemCount() {
        // One extra slot holds the footer: a list of 10 gives 11 items, with the footer at
        // position 10. A null list gives 0 items and no footer.
        return mKnowledgeList == null ? 0 : mKnowledgeList.size() + 1;
    }

    /**
     * The list size, which equals the footer's adapter position.
     */
    public int getRealLastPosition() {
        return mKnowledgeList.size();
    }

    /**
     * 上拉加载更多
     */
    public void updateList(List<Knowledge> newDatas, boolean hasMore) {
        // A null page still updates hasMore and refreshes the whole list.
        if (newDatas != null) {
            mKnowledgeList.addAll(newDatas);
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * 下拉刷新
     */
    public void resetDatas() {
        // Only the reference is replaced, so later appends go to this new list instead of the one
        // passed to the constructor. Rows refresh when updateList calls notifyDataSetChanged.
        mKnowledgeList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer; for example, it is position 10 when the list
        // holds 10 entries.
        if (position == getItemCount() - 1) {
            return footType;
        } else {
            return normalType;
        }
    }

    static class FootHolder extends RecyclerView.ViewHolder {
        //展示 正在加载更多
        TextView textLoadTips;
        ProgressBar progressBar;
        FootHolder(View view) {
            super(view);
            textLoadTips = view.findViewById(R.id.recycler_load_tips);
            progressBar = view.findViewById(R.id.recycler_load_progress);
        }
    }

    /**
     * Entry row: imageKnowledge and videoKnowledge fill the same slot, and binding leaves only one
     * of them visible.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView imageKnowledge, videoKnowledge;
        TextView textTitle, textAuthor, textTime;
        LinearLayout linearKnowledgeItem;


        ViewHolder(View view){
            super(view);
            linearKnowledgeItem = view.findViewById(R.id.linear_item_knowledge);
            textAuthor = view.findViewById(R.id.text_knowledge_author);
            textTime = view.findViewById(R.id.text_knowledge_time);
            textTitle = view.findViewById(R.id.text_knowledge_title);
            imageKnowledge = view.findViewById(R.id.image_knowledge);
            videoKnowledge = view.findViewById(R.id.video_knowledge);
        }
    }
}
