/*
 * One record of an amount taken by a user: id, avatar, nickname, time, amount and a best flag. It
 * is filled by fromJson or by setters, or rebuilt from a Parcel. MsgItem matches userId against
 * the current user's uid to find that user's amount. Times are normalised to "yyyy-MM-dd HH:mm:ss"
 * by replacing "T" and keeping 19 characters.
 */
package com.dorvodex.group.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvodex.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RobItem implements Parcelable {

    private int userId;
    private String avatar;
    private String nickname;
    private String time;
    private float money;
    /**
     * The best flag is only set through setBest; fromJson does not touch it.
     */
    private boolean best;

    public RobItem() {
    }

    protected RobItem(Parcel in) {
        userId = in.readInt();
        avatar = in.readString();
        nickname = in.readString();
        time = in.readString();
        money = in.readFloat();
        // The boolean travels as a byte: writeToParcel writes 1 or 0, and any non-zero byte reads
        // back as true.
        best = in.readByte() != 0;
    }

    public static final Creator<RobItem> CREATOR = new Creator<RobItem>() {
        @Override
        public RobItem createFromParcel(Parcel in) {
            return new RobItem(in);
        }

        @Override
        public RobItem[] newArray(int size) {
            return new RobItem[size];
        }
    };

    public int getUserId() {
        return userId;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * All five keys are required, and JSONException is thrown if one is missing. The amount is
     * narrowed from double to float.
     */
    public void fromJson(JSONObject json) throws JSONException {
        this.userId = json.getInt("userid");
        this.avatar = json.getString("face");
        this.nickname = json.getString("nickname");
        this.money = (float) json.getDouble("money");
        String dateText = json.getString("date");
        dateText = dateText.replace("T", " ");
        // A timestamp shorter than 19 characters makes substring throw
        // StringIndexOutOfBoundsException.
        this.time = dateText.substring(0, 19);
    }

    public void setBest(boolean best) {
        this.best = best;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setNickname(String name) {
        this.nickname = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setTime(String time) {
        // An empty time is replaced by the current time, so getTime always returns the same
        // 19-character shape.
        if (CommonUtil.isEmpty((Object) time)) {
            //时间为空时使用当前时间
            this.time = CommonUtil.formatNow("yyyy-MM-dd HH:mm:ss");
        } else {
            time = time.replace("T", " ");
            this.time = time.substring(0, 19);
        }
    }

    public String getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getMoney() {
        return money;
    }

    public boolean isBest() {
        return best;
    }

    @Override
    public String toString() {
        return "RobItem{" +
                "id=" + userId +
                ", icon='" + avatar + '\'' +
                ", name='" + nickname + '\'' +
                ", time='" + time + '\'' +
                ", money=" + money +
                ", isBest=" + best +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must mirror the Parcel constructor's read order field for field.
        parcel.writeInt(userId);
        parcel.writeString(avatar);
        parcel.writeString(nickname);
        parcel.writeString(time);
        parcel.writeFloat(money);
        parcel.writeByte((byte) (best ? 1 : 0));
    }
}
