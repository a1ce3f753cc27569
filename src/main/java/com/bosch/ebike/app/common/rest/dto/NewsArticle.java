/*
 * Read-only model of one news item parsed from JSON, with getters that return stored values
 * unchanged; the external id and the link list have no getter and are set only by Gson.
 */
package com.bosch.ebike.app.common.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Data Transfer Object that represent a news article.
 */
public class NewsArticle {

    @SerializedName("id")
    private String id;

    @SerializedName("external_id")
    private Long externalId;

    /**
     * Boxed, so an article without a date key yields null rather than 0.
     */
    @SerializedName("date")
    private Long date;

    @SerializedName("title")
    private String title;

    @SerializedName("teaser")
    private String teaser;

    @SerializedName("text")
    private String text;

    @SerializedName("links")
    private List<String> links;

    @SerializedName("image_id")
    private String imageId;

    @SerializedName("language")
    private String language;

    public String getId() {
        return id;
    }

    public Long getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getText() {
        return text;
    }

    public String getImageId() {
        return imageId;
    }

    public String getLanguage() {
        return language;
    }
}
