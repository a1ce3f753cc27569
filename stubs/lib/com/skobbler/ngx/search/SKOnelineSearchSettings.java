// Stand-in for the Skobbler map SDK's SKOnelineSearchSettings (not served by any registry): the term and mode of a one-line search.
package com.skobbler.ngx.search;

public class SKOnelineSearchSettings {
    private SKSearchManager.SKSearchMode searchMode = SKSearchManager.SKSearchMode.OFFLINE;
    private String searchTerm;

    public void setSearchMode(SKSearchManager.SKSearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public String getSearchTerm() {
        return searchTerm;
    }
}
