/*
 * One row of a disciple's own disciples: display name, uid, generation number and contribution
 * count.
 */
package com.evnelio.moneyjar.entity;

/**
 * 徒弟的下级徒弟，由 Gson 填充（字段名即 JSON 键）
 */
public class SubDisEntity {

    public String name;

    public long dUid;

    /* 第几代弟子，1..4 */
    public int period;

    public int contributeNum;
}
