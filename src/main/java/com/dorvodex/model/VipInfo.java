/*
 * Plain holder for one VIP feature row. HongbaoSettings fills key, name and price from the
 * features JSON and sets enabled and open from the preferences.
 */
package com.dorvodex.model;

/**
 * One VIP feature: its key, shown name and price, whether it is bought (enabled) and switched on (open).
 */
public class VipInfo {
    private String key;
    private String name;
    private float currPrice;
    /**
     * HongbaoSettings does not set this, so it stays 0f unless another caller sets it.
     */
    private float discountPrice;
    /**
     * isOpen means the user switched the feature on; isEnabled means it may be used. A feature can
     * be open without being enabled: for example, buying a package turns every open flag on, but
     * other packages stay not enabled.
     */
    private boolean isOpen;
    private boolean isEnabled;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getCurrPrice() {
        return currPrice;
    }

    public void setCurrPrice(float currPrice) {
        this.currPrice = currPrice;
    }

    public float getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(float discountPrice) {
        this.discountPrice = discountPrice;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
