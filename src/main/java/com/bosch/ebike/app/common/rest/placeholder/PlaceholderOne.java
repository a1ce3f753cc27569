/*
 * Empty public class that declares no fields or methods.
 */
package com.bosch.ebike.app.common.rest.placeholder;

public class PlaceholderOne {
}
