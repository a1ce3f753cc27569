package com.bosch.ebike.app.ui.locations;

import com.bosch.ebike.app.common.locations.Route2;
import com.bosch.ebike.app.ui.locations.items.AddressItem;

import java.util.List;

/**
 * Callbacks of the destination search screen; LocationSearchPresenter calls them between attach
 * and detach.
 */
public interface LocationSearchView {
    /** The suggestions for query; an empty query comes with an empty list. */
    void showSuggestions(String query, List<AddressItem> items);

    /** The search found nothing (the screen shows its "no results" text). */
    void showRouteTooLongError();

    /** The search cannot run (the screen shows its "no network" text). */
    void showUpdateGooglePlay();

    /** No current position is known to route from. */
    void showLocationError();

    /**
     * Shown while a search runs. The presenter hides it when the answer to the current query
     * arrives or when the query is cleared.
     */
    void showSearching();

    void hideSearching();

    /** Hides the searching indicator. */
    void clearSuggestions();

    /** A route to a found place. */
    void showRoute(Route2 route);

    void showPlace(AddressItem item);

    /** The destination is more than 200 km away. */
    void showTooFarError();

    /** A route to the home or work address. */
    void showSavedRoute(Route2 route);

    /**
     * Enabled only when the user's home address has both coordinates.
     */
    void setHomeEnabled(boolean enabled);

    /**
     * The same rule applies to the work address.
     */
    void setWorkEnabled(boolean enabled);
}
