/*
 * Holds one record with type, name, amount, status, date, order number and withdrawal type, built
 * from a server JSON object or rebuilt from a Parcel. The JSON constructor and setDate both
 * normalise timestamps the same way: they swap "T" for a space and keep the first 19 characters,
 * which gives the "yyyy-MM-dd HH:mm:ss" shape. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package com.dorvodex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvodex.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DaybookItem implements Parcelable {
    //type 类型
    private String type;
    private String name;
    private float money;
    //status 状态
    private String status;
    //date 时间
    private String date;
    //orderNo 订单号
    private String orderNo;
    //提现类型
    private String withdrawType;
    public DaybookItem() {}

    protected DaybookItem(Parcel in) {
        type = in.readString();
        name = in.readString();
        money = in.readFloat();
        status = in.readString();
        date = in.readString();
        orderNo = in.readString();
        withdrawType = in.readString();
    }

    /**
     * Every key is required, so getString or getDouble throws JSONException when one is absent.
     * The amount is read as a double and narrowed to float.
     */
    public DaybookItem(JSONObject json) throws JSONException {
        type = json.getString("type");
        name = json.getString("name");
        money = (float) json.getDouble("money");
        status = json.getString("status");
        String d = json.getString("date");
        // A value shaped like "yyyy-MM-ddTHH:mm:ss.SSS" becomes "yyyy-MM-dd HH:mm:ss". Input
        // shorter than 19 characters makes substring throw StringIndexOutOfBoundsException.
        date = d.replace("T", " ").substring(0, 19);
        orderNo = json.getString("orderno");
        withdrawType = json.getString("TiXianType");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getMoney() {
        return money;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setDate(String date) {
        // An empty value is replaced by the current time in the same 19-character pattern, so
        // getDate returns the same shape either way.
        if (CommonUtil.isEmpty((Object) date)) {
            //时间为空时使用当前时间
            this.date = CommonUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        } else {
            date = date.replace("T", " ");
            this.date = date.substring(0, 19);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDate() {
        return date;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getWithdrawType() {
        return withdrawType;
    }

    @Override
    public String toString() {
        return "DaybookItem{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", money=" + money +
                ", state='" + status + '\'' +
                ", time='" + date + '\'' +
                ", orderno='" + orderNo + '\'' +
                ", withdrawType='" + withdrawType + '\'' +
                '}';
    }

    /**
     * Parcelable requires a static CREATOR to rebuild instances; it delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<DaybookItem> CREATOR = new Creator<DaybookItem>() {
        @Override
        public DaybookItem createFromParcel(Parcel in) {
            return new DaybookItem(in);
        }

        @Override
        public DaybookItem[] newArray(int size) {
            return new DaybookItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Reordering either
        // side would load values into the wrong fields.
        dest.writeString(type);
        dest.writeString(name);
        dest.writeFloat(money);
        dest.writeString(status);
        dest.writeString(date);
        dest.writeString(orderNo);
        dest.writeString(withdrawType);
    }
}
