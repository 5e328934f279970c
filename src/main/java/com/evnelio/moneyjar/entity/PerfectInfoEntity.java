/*
 * Carries a user's uid together with sex, birthday and hobby text; every field is private and
 * written only through its setter, and the class declares no getters.
 */
package com.evnelio.moneyjar.entity;

/**
 * 完善资料
 */
public class PerfectInfoEntity {

    private long uid;

    private String sex;

    private String user_birthday;

    private String user_hobby;

    public PerfectInfoEntity() {
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setUser_birthday(String user_birthday) {
        this.user_birthday = user_birthday;
    }

    public void setUser_hobby(String user_hobby) {
        this.user_hobby = user_hobby;
    }
}
