package com.evnelio.moneyjar.entity;

/**
 * 今日任务状态，由 Gson 从 task/getTaskTemp 的返回填充（字段名即 JSON 键）
 */
public class TaskStatusEntity {

    /* 今日阅读文章数 */
    public int readArticleNumbers;

    /* 今日打开应用次数 */
    public int openAppCount;

    /* 今日在线时长（秒） */
    public long onlineTime;
}
