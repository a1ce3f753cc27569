/*
 * Stateless marker class; the type itself signals the logout.
 */
package com.bosch.ebike.app.common.user.events;

public class LogoutEvent {

}
