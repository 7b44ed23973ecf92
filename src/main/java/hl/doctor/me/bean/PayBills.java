/*
 * Holds one payment bill as four strings (trade number, time, product, price) that can be passed
 * between Android components as a Parcelable. The Parcel constructor reads the fields in the same
 * order writeToParcel writes them. Every getter turns a null or empty field into "", so callers
 * need no null checks.
 */
package hl.doctor.me.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PayBills implements Parcelable {

    public static final Creator<PayBills> CREATOR = new Creator<PayBills>() {
        @Override
        public PayBills createFromParcel(Parcel in) {
            return new PayBills(in);
        }

        @Override
        public PayBills[] newArray(int size) {
            return new PayBills[size];
        }
    };

    public PayBills() {

    }

    /**
     * Reads in the exact order writeToParcel writes; changing one without the other shifts values
     * into the wrong fields.
     */
    public PayBills(Parcel in) {
        out_trade_no = in.readString();
        time = in.readString();
        product = in.readString();
        price = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(out_trade_no);
        parcel.writeString(time);
        parcel.writeString(product);
        parcel.writeString(price);
    }

    private String out_trade_no;
    private String time;
    private String product;
    private String price;

    public String getOut_trade_no() {
        return isEmpty(out_trade_no);
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getTime() {
        return isEmpty(time);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getProduct() {
        return isEmpty(product);
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getPrice() {
        return isEmpty(price);
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns "" for null or empty input and the input otherwise; all four getters go through it.
     */
    private String isEmpty(String str) {
        return TextUtils.isEmpty(str) ? "" : str;
    }
}
