// Stand-in for the Skobbler map SDK's SKSearchResultParent (not served by any registry): a place a search result lies in (street, city, country...).
package com.skobbler.ngx.search;

public class SKSearchResultParent {
    private final SKSearchResult.SKSearchResultType parentType;
    private final String parentName;

    SKSearchResultParent(SKSearchResult.SKSearchResultType parentType, String parentName) {
        this.parentType = parentType;
        this.parentName = parentName;
    }

    public SKSearchResult.SKSearchResultType getParentType() {
        return parentType;
    }

    public String getParentName() {
        return parentName;
    }
}
