package com.bosch.ebike.app.nyon.activities

/**
 * @suppress
 */
internal fun List<SyncRequest>.isIndexOutOfBounds(index: Int) = index >= size
