// Stand-in for the Skobbler map SDK's SKSearchListener (not served by any registry): hears the results of a search.
package com.skobbler.ngx.search;

import java.util.List;

public interface SKSearchListener {
    void onReceivedSearchResults(List<SKSearchResult> searchResults, boolean success);
}
