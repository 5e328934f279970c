/*
 * One earnings-list row held in public fields; reward_num counts in the unit picked by reward_gr,
 * and the time arrives as two separate strings.
 */
package com.evnelio.moneyjar.entity;

/**
 * 收益明细的一条
 */
public class RewardDetailsEntity {

    public long uid;

    /* 来自 JSON 的 reward_type */
    public int reward_tpye;

    public double reward_num;

    /* 2 为人民币，其它为金币 */
    public int reward_gr;

    public long rid;

    public int status;

    public String stringreward_time;

    public String reward_time;

    public String reward_type_name;
}
