/*
 * A Serializable pair of name and dUid, so it can travel as an Intent extra.
 */
package com.evnelio.moneyjar.entity;

import java.io.Serializable;

/**
 * 徒弟，作为 "disciple" 传给 DiscipleActivity
 */
public class DiscipleEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;

    public long dUid;
}
