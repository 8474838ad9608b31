/*
 * One row of a room list built from JSON: icon url, name, room name, and a type that is already
 * the row's layout resource id. A type of 0, or no type at all, selects item_group_room; any other
 * value selects item_group_room_bottom.
 */
package com.dorvodex.group.model;

import com.dorvodex.R;

import org.json.JSONObject;

/**
 * 房间列表的一行。type为0（缺省）的是房间，显示图标和名称；其他值是列表底部的房间说明行
 */
public class RoomInfo {
    private String iconUrl;
    private String name;
    private String roomName;
    private int type;

    public RoomInfo(JSONObject json) {
        iconUrl = json.optString("icon");
        name = json.optString("name");
        roomName = json.optString("room_name");
        type = json.optInt("type") == 0 ? R.layout.item_group_room : R.layout.item_group_room_bottom;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getRoomName() {
        return roomName;
    }

    /** 行的布局：房间为R.layout.item_group_room，底部行为R.layout.item_group_room_bottom */
    public int getType() {
        return type;
    }
}
