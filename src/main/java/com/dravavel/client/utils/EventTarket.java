/*
 * Holds a chosen coupon's name, price, use_type and id for sending as an EventBus event. Every
 * field starts unset and is filled through its setter. toString prints all four fields.
 */
package com.dravavel.client.utils;

/**
 * EventBus 事件：选中的优惠券。
 */
public class EventTarket {

    private String name;
    private String price;
    private int use_type;
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getUse_type() {
        return use_type;
    }

    public void setUse_type(int use_type) {
        this.use_type = use_type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "EventTarket{name='" + name + "', price='" + price + "', use_type=" + use_type + ", id='" + id + "'}";
    }
}
