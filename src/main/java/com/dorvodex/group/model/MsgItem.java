/*
 * One chat list entry whose itemType is a layout resource id. Only entries for the item_msg_hb
 * layout carry a list of RobItem records. updateMoneyFromItems scans that list for the record
 * whose userId matches the uid of the UserInfo singleton and copies its amount into money.
 */
package com.dorvodex.group.model;

import com.dorvodex.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MsgItem {
    private int itemType; //条目布局
    private String icon;
    private String name;
    private String content;
    private int userId;

    private List<RobItem> robItems;
    private String hbId;
    private String fromName;
    private float money;

    public MsgItem(int itemType) {
        // itemType doubles as the layout to inflate, so it is compared directly with R.layout ids.
        this.itemType = itemType;
        if (itemType == R.layout.item_msg_hb) {
            // The list exists only for item_msg_hb entries and is null for every other type.
            // addItem and updateMoneyFromItems must therefore only be called on item_msg_hb
            // entries.
            robItems = new ArrayList<>();
        }
    }

    public int getItemType() {
        return itemType;
    }

    public void setMoney(float money) {
        this.money = money;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void addItem(RobItem rob) {
        robItems.add(rob);
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getUserId() {
        return userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setHbId(String hbId) {
        this.hbId = hbId;
    }

    public String getContent() {
        return content;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getHbId() {
        return hbId;
    }

    public String getFromName() {
        return fromName;
    }

    public List<RobItem> getRobItems() {
        // This returns the live list, so changes made by the caller affect this entry.
        return robItems;
    }

    public float getMoney() {
        return money;
    }

    //刷新item的money
    public boolean updateMoneyFromItems() {
        // An empty list returns false. Otherwise the method returns true at the first record whose
        // userId matches the current user, and false if none matches; in both false cases money
        // keeps its old value.
        if (robItems.size() == 0) {
            return false;
        }
        //找到自己抢到的钱额
        Iterator<RobItem> iterator = robItems.iterator();
        while (iterator.hasNext()) {
            RobItem item = iterator.next();
            if (item.getUserId() == UserInfo.getInstance().getUid()) {
                money = item.getMoney();
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "MsgItem{" +
                "itemType=" + itemType +
                ", icon='" + icon + '\'' +
                ", name='" + name + '\'' +
                ", cont='" + content + '\'' +
                ", hbid=" + hbId +
                ", fromName='" + fromName + '\'' +
                '}';
    }
}
