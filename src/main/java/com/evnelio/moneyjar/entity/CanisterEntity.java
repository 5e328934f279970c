/*
 * One task entry from the globalConfig array, filled field by field in CanisterActivity and sorted
 * there by tid.
 */
package com.evnelio.moneyjar.entity;

/**
 * 金罐任务配置（globalConfig 的一项）
 */
public class CanisterEntity {

    public int action;

    /* 配置的键，也是 map 的键 */
    public String dictionaries;

    public String tdetails;

    public String tname;

    public int rewardnum;

    public int rewardtype;

    public long tid;
}
