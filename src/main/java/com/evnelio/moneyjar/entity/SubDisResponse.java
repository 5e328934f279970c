/*
 * Level-one disciple summary: a total count, one SubDisEntity per listed disciple, and an
 * Introduce block made of a title plus its text lines.
 */
package com.evnelio.moneyjar.entity;

import java.util.ArrayList;

/**
 * invitation/getDiscipleLevelOneStatic 的返回，由 Gson 填充（字段名即 JSON 键）
 */
public class SubDisResponse {

    public int totalDiscipleNum;

    public ArrayList<SubDisEntity> discipleLevelOneDetailList;

    public Introduce introduce;

    public static class Introduce {

        public String title;

        public ArrayList<String> contents;
    }
}
