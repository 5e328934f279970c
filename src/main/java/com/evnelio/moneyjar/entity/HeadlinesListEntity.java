/*
 * One news or video item. The adapters show its title, source, and images or thumbnail, and it is
 * Serializable so the whole item can be put in an Intent.
 */
package com.evnelio.moneyjar.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 新闻或视频列表的一条，作为 "entity" 传给详情页
 */
public class HeadlinesListEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;

    public String title;

    public String description;

    public String detailUrl;

    public String source;

    public String item_type;

    /* 新闻缩略图 */
    public ArrayList<String> images;

    /* 视频缩略图 */
    public String thumbUrl;

    public String updateTime;
}
