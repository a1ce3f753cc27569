/*
 * Declares an empty class with no fields or methods.
 */
package com.bosch.ebike.app.common.model.event

class Placeholder
