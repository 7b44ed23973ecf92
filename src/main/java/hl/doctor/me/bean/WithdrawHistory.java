/*
 * Carries one withdrawal record: account holder name, account number, apply and payment times, a
 * remark, and integer codes for status, amount and account type, which the adapter maps to labels.
 * It is a Parcelable whose Parcel constructor reads the eight fields in the order writeToParcel
 * writes them. The getters for name, account and both times return "" for null or empty values,
 * while getRemark returns the stored value as is.
 */
package hl.doctor.me.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class WithdrawHistory implements Parcelable{

    private String account_name;
    private String account;
    private String apply_time;
    private String payment_time;
    /**
     * Compared against the ConstantUtils WITHDRAW_STATUS codes in the adapter; 0 when never set.
     */
    private int status;
    /**
     * Whole number that the adapter shows as is through String.valueOf.
     */
    private int amount;
    /**
     * Matched against the ConstantUtils WITHDRAW_ACCOUNT_TYPE codes in the adapter to choose the
     * account type text.
     */
    private int account_type;
    private String remark;

    public WithdrawHistory() {
    }

    public String getAccount_name() {
        return TextUtils.isEmpty(account_name) ? "" : account_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public String getAccount() {
        return TextUtils.isEmpty(account) ? "" : account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getApply_time() {
        return TextUtils.isEmpty(apply_time) ? "" : apply_time;
    }

    public void setApply_time(String apply_time) {
        this.apply_time = apply_time;
    }

    public String getPayment_time() {
        return TextUtils.isEmpty(payment_time) ? "" : payment_time;
    }

    public void setPayment_time(String payment_time) {
        this.payment_time = payment_time;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAccount_type() {
        return account_type;
    }

    public void setAccount_type(int account_type) {
        this.account_type = account_type;
    }

    /**
     * Unlike the other string getters, returns null when unset; the adapter checks it with
     * TextUtils.isEmpty.
     */
    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public static final Creator<WithdrawHistory> CREATOR = new Creator<WithdrawHistory>() {
        @Override
        public WithdrawHistory createFromParcel(Parcel in) {
            return new WithdrawHistory(in);
        }

        @Override
        public WithdrawHistory[] newArray(int size) {
            return new WithdrawHistory[size];
        }
    };

    /**
     * Field order must match writeToParcel: four strings, three ints, then the remark string; a
     * mismatch shifts values into the wrong fields.
     */
    protected WithdrawHistory(Parcel in) {
        account_name = in.readString();
        account = in.readString();
        apply_time = in.readString();
        payment_time = in.readString();
        status = in.readInt();
        amount = in.readInt();
        account_type = in.readInt();
        remark = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(account_name);
        parcel.writeString(account);
        parcel.writeString(apply_time);
        parcel.writeString(payment_time);
        parcel.writeInt(status);
        parcel.writeInt(amount);
        parcel.writeInt(account_type);
        parcel.writeString(remark);
    }
}
