/*
 * Shows payment bills in a RecyclerView, followed by one extra footer row that reports the paging
 * state. Positions 0 to size-1 bind a bill's time, product, trade number and price, and the last
 * position binds the footer. The footer's look depends on hasMore and on whether any bills exist.
 * Callers set hasMore with setHasMore and can read hideTips through isHideTips. Binding the footer
 * also changes both flags, partly through an 800 ms delayed task on the main thread.
 */
package hl.doctor.me.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.R;
import hl.doctor.me.bean.PayBills;

import java.util.List;

public class PayBillsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final int NORMAL_TYPE = 0;
	private final int LOADING_TYPE = 1;
	private Context mContext;
	private List<PayBills> mPayBillsList;

	/**
	 * hasMore selects the loading look of the footer. hideTips is false while that look is shown,
	 * and becomes true 800 ms after a "finished" footer is bound.
	 */
	private boolean hasMore = false;
	private boolean hideTips = true;
	/**
	 * Bound to the main looper, so the delayed footer change runs on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public PayBillsAdapter(Context mContext, List<PayBills> mPayBillsList) {
		this.mContext = mContext;
		this.mPayBillsList = mPayBillsList;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == NORMAL_TYPE) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_pay_bills, null);
			return new BillsViewHolder(view);
		} else {
			View view = LayoutInflater.from(mContext).inflate(R.layout.footview, null);
			return new FootHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof BillsViewHolder) {
			BillsViewHolder billsViewHolder = (BillsViewHolder) holder;
			// Bill rows map one to one onto list positions, because the footer always takes the
			// position after the last bill.
			PayBills payBills = mPayBillsList.get(position);
			billsViewHolder.textTime.setText(payBills.getTime());
			billsViewHolder.textProduct.setText(payBills.getProduct());
			billsViewHolder.textOutTradeNo.setText(payBills.getOut_trade_no());
			billsViewHolder.textPrice.setText(payBills.getPrice());
		} else if (holder instanceof FootHolder) {
			final FootHolder footHolder = (FootHolder) holder;
			// The loading look needs at least one bill. With an empty list the footer shows
			// nothing, whatever hasMore is.
			if (hasMore == true) {
				hideTips = false;
				if (mPayBillsList.size() > 0) {
					footHolder.progressBar.setVisibility(View.VISIBLE);
					footHolder.textLoadTips.setVisibility(View.VISIBLE);
					footHolder.textLoadTips.setText("正在加载中...");
				} else {
					footHolder.progressBar.setVisibility(View.GONE);
					footHolder.textLoadTips.setText("加载完成");
					footHolder.textLoadTips.setVisibility(View.GONE);
				}
			} else {
				if (mPayBillsList.size() > 0) {
					footHolder.progressBar.setVisibility(View.GONE);
					footHolder.textLoadTips.setText("加载完成");
					// After 800 ms the finished text is hidden and hasMore is set back to true.
					// The next footer bind therefore shows the loading look again, unless
					// setHasMore(false) is called first.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							footHolder.textLoadTips.setVisibility(View.GONE);
							hideTips = true;
							hasMore = true;
						}
					}, 800);
				} else {
					footHolder.progressBar.setVisibility(View.GONE);
					footHolder.textLoadTips.setText("加载完成");
					footHolder.textLoadTips.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * 设置滚动更多标志
	 *
	 * @param hasMore
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public boolean isHideTips() {
		return hideTips;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, 3 bills give 4 items, and position 3 is the footer.
		return position == getItemCount() - 1 ? LOADING_TYPE : NORMAL_TYPE;
	}

	@Override
	public int getItemCount() {
		// A null list gives 0, so no footer at all; an empty list gives 1, the footer alone.
		return mPayBillsList == null ? 0 : mPayBillsList.size() + 1;
	}

	private int getRealItemCount() {
		return mPayBillsList.size();
	}

	/**
	 * Holds the four text views of one bill row.
	 */
	class BillsViewHolder extends RecyclerView.ViewHolder {
		TextView textPrice, textOutTradeNo, textProduct, textTime;

		public BillsViewHolder(View itemView) {
			super(itemView);
			textPrice = itemView.findViewById(R.id.text_price);
			textOutTradeNo = itemView.findViewById(R.id.text_out_trade_no);
			textProduct = itemView.findViewById(R.id.text_product);
			textTime = itemView.findViewById(R.id.text_time);
		}
	}

	/**
	 * Holds the footer's tip text and progress bar.
	 */
	class FootHolder extends RecyclerView.ViewHolder {
		TextView textLoadTips;
		ProgressBar progressBar;

		public FootHolder(View itemView) {
			super(itemView);
			textLoadTips = itemView.findViewById(R.id.recycler_load_tips);
			progressBar = itemView.findViewById(R.id.recycler_load_progress);
		}
	}
}
