/*
 * Stateless marker class; its type alone is the whole message.
 */
package com.bosch.ebike.app.common.user.events;

public final class DeleteUserCompletedEvent {

}
