/*
 * Carries one integer code as an EventBus event; the code is set at construction and only read
 * back.
 */
package com.dravavel.client.utils;

/**
 * EventBus 事件：支付完成（code 33 启动蓝牙开机）。
 */
public class EventCoust {

    private final int code;

    public EventCoust(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
