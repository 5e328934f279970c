/*
 * Labels passed with callback registrations and calls; CallbackUtils uses one only in its log
 * message.
 */
package com.evnelio.moneyjar.entity;

public enum CallbackBundleType {
    EXITLOGIN_LINES,
    REFRESH_HEADLINE,
    REFRESH_DISCIPLES_NUM,
    REFRESH_IMEI
}
