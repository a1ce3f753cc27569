/*
 * Keeps the caller's list of NewsItem by reference, so later changes to that list show through
 * getItems.
 */
package com.bosch.ebike.app.common.card.action;

import com.bosch.ebike.app.common.card.NewsItem;

import java.util.List;

/**
 * Holds a list of {@link NewsItem}
 */
public class CardItemList {
    private List<NewsItem> items;

    public CardItemList(List<NewsItem> items) {
        this.items = items;
    }

    public List<NewsItem> getItems() {
        return items;
    }
}
