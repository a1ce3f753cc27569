package com.bosch.ebike.app.ui.myebike;

import com.bosch.ebike.app.common.rest.ErrorCode;

import java.util.List;

/**
 * View that shows device details and the progress of requests.
 */
public interface MyEbikeListView {

	/**
	 * Shows an error.
	 * 
	 * @param changedBike The bike the error relates to.
	 * @param errorCode   The error code that occurred.
	 */
	void showError(String changedBike, ErrorCode errorCode);

	/**
	 * Shows the details.
	 * 
	 * @param detailsItems details items.
	 */
	void showDetails(List<MyEbikePresenter.InfoItem> detailsItems);

	/**
	 * shows the progress view.
	 */
	void showProgress();

	/**
	 * shows the remove dialog.
	 * 
	 * @param bikeName The bike name.
	 */
	void showRemoveDialog(String bikeName);
	
	/**
	 * hides the progress view.
	 */
	void hideProgress();
	
	/**
	 * Finishes the screen and returns a result to the screen that started it.
	 */
	void finishWithResult();
}
