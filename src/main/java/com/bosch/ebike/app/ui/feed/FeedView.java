/*
 * Operations FeedPresenter calls on the feed screen, implemented by FeedFragment: card list
 * updates, geolocation consent and progress dialogs, error display, and the screens opened by card
 * buttons.
 */
package com.bosch.ebike.app.ui.feed;

import com.bosch.ebike.app.common.card.CardItem;
import com.bosch.ebike.app.common.card.FeedCard;
import com.bosch.ebike.app.common.model.Ride;
import com.bosch.ebike.app.common.rest.ErrorCode;

import java.util.List;

public interface FeedView {

    void removeCard(CardItem item);

    void showCards(List<CardItem> cards);

    void addOrUpdateCard(CardItem item, boolean replace);

    void showError(ErrorCode errorCode);

    void openNews(FeedCard card);

    void showLegal(String legalType);

    void showGeoDialog(int messageId);

    void dismissGeoDialog();

    void openDeviceRegistration();

    void openHelp();

    void openBluetoothSettings();

    void openShop();

    void openRideDetails(Ride ride);
}
