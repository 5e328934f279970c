/*
 * A plain key and value pair with public fields and a no-argument constructor.
 */
package com.evnelio.moneyjar.entity;

/**
 * 频道：key 为频道 id，value 为频道名称
 */
public class HeadlinesEntity {

    public String key;

    public String value;

    public HeadlinesEntity() {
    }
}
