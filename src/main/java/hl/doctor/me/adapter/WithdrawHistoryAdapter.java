/*
 * Shows a paged list of withdrawal records in a RecyclerView, with one footer row added after the
 * data. Each record row gets a coloured status label, account type text, a masked account number
 * and an optional remark. The footer follows the hasMore flag: it shows a spinner and loading
 * text, or briefly shows a completion message. Callers add pages through updateList, which sets
 * hasMore and rebinds every row. Binding the footer then updates fadeTips, which callers read
 * through isFadeTips, and the delayed footer reset runs on the main looper.
 */
package hl.doctor.me.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.R;
import hl.doctor.me.bean.WithdrawHistory;
import hl.doctor.utils.ConstantUtils;

import java.util.List;

public class WithdrawHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<WithdrawHistory> mWithdrawHistoryList;
    /**
     * View type for record rows; getItemViewType returns 1 for the footer, and onCreateViewHolder
     * treats any type other than this one as the footer.
     */
    private int normalType = 0;
    /**
     * Whether the footer shows loading; set by updateList or setHasMore, and forced back to true
     * by the delayed reset after a completion message.
     */
    private boolean hasMore = true;
    /**
     * Read by callers through isFadeTips; becomes false whenever the footer is bound while more
     * data is expected, and true again 800 ms after a completion message is shown.
     */
    private boolean fadeTips = true;
    /**
     * Bound to the main looper so the delayed footer change runs on the UI thread that owns the
     * views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public WithdrawHistoryAdapter(Context mContext, List<WithdrawHistory> mWithdrawHistoryList) {
        this.mContext = mContext;
        this.mWithdrawHistoryList = mWithdrawHistoryList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == normalType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_withdraw_history, parent, false);
            return new DataViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.footview, parent, false);

        return new FootHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DataViewHolder) {
            DataViewHolder dataViewHolder = (DataViewHolder) holder;
            // position is always below the list size here, because only the last position maps to
            // the footer type.
            WithdrawHistory withdrawHistory = mWithdrawHistoryList.get(position);

            dataViewHolder.textAccountName.setText(withdrawHistory.getAccount_name());
            dataViewHolder.textAmount.setText(String.valueOf(withdrawHistory.getAmount()));
            dataViewHolder.textApplyTime.setText("申请时间：" + withdrawHistory.getApply_time());
            // getAccount never returns null, so the masking helper can safely read its length.
            dataViewHolder.textAccount.setText(getHideBankCardNum(withdrawHistory.getAccount()));

            // Each known status sets its own colour and label; only the paid status shows the
            // payment time, and the others hide that row.
            if (withdrawHistory.getStatus() == ConstantUtils.WITHDRAW_STATUS_APPLY) {
                dataViewHolder.textStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
                dataViewHolder.textStatus.setText("已提交");
                dataViewHolder.textPaymentTime.setVisibility(View.GONE);
            } else if (withdrawHistory.getStatus() == ConstantUtils.WITHDRAW_STATUS_ING) {
                dataViewHolder.textStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
                dataViewHolder.textStatus.setText("审核中");
                dataViewHolder.textPaymentTime.setVisibility(View.GONE);
            } else if (withdrawHistory.getStatus() == ConstantUtils.WITHDRAW_STATUS_PAYED) {
                dataViewHolder.textStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorGreen));
                dataViewHolder.textStatus.setText("已提现");
                dataViewHolder.textPaymentTime.setVisibility(View.VISIBLE);
                dataViewHolder.textPaymentTime.setText("提现时间：" + withdrawHistory.getPayment_time());
            } else if (withdrawHistory.getStatus() == ConstantUtils.WITHDRAW_STATUS_REFUSE) {
                dataViewHolder.textStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorRed));
                dataViewHolder.textStatus.setText("未通过");
                dataViewHolder.textPaymentTime.setVisibility(View.GONE);
            }

            if (withdrawHistory.getAccount_type() == ConstantUtils.WITHDRAW_ACCOUNT_TYPE_CARD) {
                dataViewHolder.textAccountType.setText("账号类型：" + mContext.getString(R.string.account_type_card));
            } else if (withdrawHistory.getAccount_type() == ConstantUtils.WITHDRAW_ACCOUNT_TYPE_ALIPAY) {
                dataViewHolder.textAccountType.setText("账号类型：" + mContext.getString(R.string.account_type_alipay));
            } else if (withdrawHistory.getAccount_type() == ConstantUtils.WITHDRAW_ACCOUNT_TYPE_WECHAT) {
                dataViewHolder.textAccountType.setText("账号类型：" + mContext.getString(R.string.account_type_wechat));
            }

            // getRemark may return null; TextUtils.isEmpty treats null like an empty string, so
            // the remark row is hidden in both cases.
            if (TextUtils.isEmpty(withdrawHistory.getRemark())) {
                dataViewHolder.textRemark.setVisibility(View.GONE);
            } else {
                dataViewHolder.textRemark.setVisibility(View.VISIBLE);
                dataViewHolder.textRemark.setText("备注：" + withdrawHistory.getRemark());
            }

        } else if (holder instanceof FootHolder) {
            FootHolder footHolder = (FootHolder) holder;
            // With rows present the footer shows the spinner and loading text; with no rows it is
            // hidden, so an empty list shows no footer.
            if (hasMore) {//还有更多
                fadeTips = false;//在没有获取到最新数据时不能隐藏Tips
                if (mWithdrawHistoryList.size() > 0) {//列表不为空时显示"加载中"
                    footHolder.progressBar.setVisibility(View.VISIBLE);
                    footHolder.textLoadTips.setVisibility(View.VISIBLE);
                    footHolder.textLoadTips.setText("正在加载中...");
                } else {//列表为空隐藏footview
                    footHolder.progressBar.setVisibility(View.GONE);
                    footHolder.textLoadTips.setText("加载完成");
                    footHolder.textLoadTips.setVisibility(View.GONE);
                }
            } else {//没有更多数据
                // After the last page the footer shows a completion message, then 800 ms later
                // hides it and resets fadeTips and hasMore to true, so the next footer bind shows
                // loading again unless updateList or setHasMore clears the flag first.
                if (mWithdrawHistoryList.size() > 0) {//列表不为空时显示"加载完成"，稍后隐藏
                    footHolder.progressBar.setVisibility(View.GONE);
                    footHolder.textLoadTips.setText("加载完成");
                    mHandler.postDelayed(new Runnable() {//延时隐藏加载提示
                        @Override
                        public void run() {
                            footHolder.textLoadTips.setVisibility(View.GONE);
                            fadeTips = true;//重置
                            hasMore = true;
                        }
                    }, 800);
                } else {//列表为空隐藏footview
                    footHolder.progressBar.setVisibility(View.GONE);
                    footHolder.textLoadTips.setText("加载完成");
                    footHolder.textLoadTips.setVisibility(View.GONE);
                }
            }
        }
    }

    // Masks the middle part of the account number
    private String getHideBankCardNum(String bankCardNum) {
        String s;
        int length = bankCardNum.length();
        // An empty input returns "" at once, since the substring calls below would throw on an
        // empty string.
        if (length == 0) {
            return "";
        }
        // More than 8 characters keeps three at each end, e.g. "1234567890123456" (16) becomes
        // "123********456"; 1 to 8 characters keep one at each end, e.g. "12345" becomes
        // "1********5", and a single character appears at both ends. The mask is always eight
        // asterisks, whatever the hidden length.
        if (length > 8) {
            String startNum = bankCardNum.substring(0, 3);
            String endNum = bankCardNum.substring(length - 3, length);
            s = startNum + "********" + endNum;
        } else {
            s = bankCardNum.substring(0, 1) + "********" + bankCardNum.substring(bankCardNum.length() - 1, bankCardNum.length());
        }
        return s;
    }

    /**
     * Appends rather than replaces, so callers pass only the new page; null adds nothing but still
     * updates hasMore and triggers a full rebind, which redraws the footer.
     */
    public void updateList(List<WithdrawHistory> newDatas, boolean hasMore) {
        if (newDatas != null) {
            mWithdrawHistoryList.addAll(newDatas);
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * Changes the flag without notifying the adapter, so the footer reflects it only on its next
     * bind.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * True until a footer bind with hasMore set, and true again after the delayed reset following
     * a completion message.
     */
    public boolean isFadeTips() {
        return fadeTips;
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer; a null list yields zero items, so no footer is shown
        // either.
        return mWithdrawHistoryList == null ? 0 : mWithdrawHistoryList.size() + 1;
    }

    /**
     * Number of records alone, without the footer row.
     */
    public int getRealItemCount() {
        return mWithdrawHistoryList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, so it sits after every record.
        if (position == getItemCount() - 1) {
            return 1;
        }
        return normalType;
    }

    /**
     * Footer row holding the load tip text and spinner from the footview layout.
     */
    class FootHolder extends RecyclerView.ViewHolder {
        TextView textLoadTips;
        ProgressBar progressBar;

        FootHolder(View itemView) {
            super(itemView);
            textLoadTips = itemView.findViewById(R.id.recycler_load_tips);
            progressBar = itemView.findViewById(R.id.recycler_load_progress);
        }
    }

    /**
     * Holds the views of one record row, looked up once at creation so later binds reuse them.
     */
    class DataViewHolder extends RecyclerView.ViewHolder {
        TextView textAccountName;
        TextView textAmount;
        TextView textAccount;
        TextView textAccountType;
        TextView textApplyTime;
        TextView textPaymentTime;
        TextView textStatus;
        TextView textRemark;

        public DataViewHolder(View itemView) {
            super(itemView);
            textAccountName = itemView.findViewById(R.id.item_withdraw_history_text_account_name);
            textAmount = itemView.findViewById(R.id.item_withdraw_history_text_amount);
            textAccount = itemView.findViewById(R.id.item_withdraw_history_text_account);
            textAccountType = itemView.findViewById(R.id.item_withdraw_history_text_account_type);
            textApplyTime = itemView.findViewById(R.id.item_withdraw_history_text_apply_time);
            textPaymentTime = itemView.findViewById(R.id.item_withdraw_history_text_payment_time);
            textStatus = itemView.findViewById(R.id.item_withdraw_history_text_status);
            textRemark = itemView.findViewById(R.id.item_withdraw_history_text_remark);
        }
    }

}
