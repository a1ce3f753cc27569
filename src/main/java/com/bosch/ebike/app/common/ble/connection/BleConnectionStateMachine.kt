/*
 * Guards the lifecycle of one BLE connection by allowing only the state changes listed in a fixed
 * table keyed by state class. The current state is whatever the last accepted Transition2 holds.
 * transitionTo checks the requested state's class against the set stored for the current state's
 * class. It replaces the transition when that class is listed and only logs an error otherwise.
 * Because transitionTo returns the machine itself, callers chain steps, and each step is checked
 * against the state left by the last accepted one.
 */
package com.bosch.ebike.app.common.ble.connection

import com.bosch.ebike.app.common.util.AppLog

class BleConnectionStateMachine {

    companion object {
        private val TAG = BleConnectionStateMachine::class.java.simpleName

    }

    sealed class State {

        /**
         * Null unless a subclass overrides it, so the object states and the three hand-written
         * classes report a null address. For example, reading state.address after a move to Ready,
         * Disconnected or Stopped gives null, while the data classes carry the device address and
         * compare by it.
         */
        open val address: String? = null

        /**
         * The device is not connected to any Bluetooth Smart device.
         */
        object Disconnected : State()

        /**
         * The device is being connected to a Bluetooth Smart device.
         */
        data class Connecting(override val address: String) : State()

        /**
         * The device is currently connected to a Bluetooth Smart device.
         */
        data class Connected(override val address: String) : State()

        /**
         * The services have been discovered for a Bluetooth Smart device.
         */
        data class ServicesDiscovered(override val address: String) : State()

        data class DiscoveringDisCharacteristics(override val address: String) : State()

        data class DisCharacteristicsDiscovered(override val address: String) : State()

        data class DiscoveringBssCharacteristics(override val address: String) : State()

        data class BssCharacteristicsDiscovered(override val address: String) : State()

        data class DiscoveringMcspCharacteristics(override val address: String) : State()

        data class McspCharacteristicsDiscovered(override val address: String) : State()

        data class EnablingNotifications(override val address: String) : State()

        data class NotificationsEnabled(override val address: String) : State()

        class DisablingNotifications protected constructor() : State() {
            override val address: String? = null

            override fun equals(other: Any?): Boolean =
                this === other || (other is DisablingNotifications && address == other.address)

            override fun hashCode(): Int = address?.hashCode() ?: 0

            override fun toString(): String = "DisablingNotifications(address=$address)"
        }

        class NotificationsDisabled protected constructor() : State() {
            override val address: String? = null

            override fun equals(other: Any?): Boolean =
                this === other || (other is NotificationsDisabled && address == other.address)

            override fun hashCode(): Int = address?.hashCode() ?: 0

            override fun toString(): String = "NotificationsDisabled(address=$address)"
        }

        /**
         * Is considered to be ready to communicate with a Bluetooth Smart device.
         */
        object Ready : State()

        object Disconnecting : State()

        object ReleasingResources : State()

        data class ResourcesReleased(override val address: String) : State()

        class Fatal protected constructor() : State() {
            override val address: String? = null

            override fun equals(other: Any?): Boolean =
                this === other || (other is Fatal && address == other.address)

            override fun hashCode(): Int = address?.hashCode() ?: 0

            override fun toString(): String = "Fatal(address=$address)"
        }

        /**
         * Final state; no transitions lead out of it.
         */
        object Stopped : State()

    }

    /**
     * Pairs the class that was left with the state instance that was entered. Only the target
     * instance serves as the current state; the source class is used just for the log line.
     */
    class Transition2(val from: Class<out State>, val to: State)

    /**
     * The machine starts in Connecting rather than Disconnected, so the first accepted calls are
     * those the table lists for Connecting: Connected, Connecting or Disconnecting.
     */
    private var transition = Transition2(
        from = State.Disconnected::class.java,
        to = State.Connecting("")
    )

    /**
     * Built once at construction. Lookups use exact Java classes, so the address inside a state
     * plays no part in whether a move is allowed.
     */
    private val transitions: LinkedHashMap<Class<out State>, Set<Class<out State>>> = buildTransitions()

    /**
     * Each entry maps a source state class to the classes it may move to. Each characteristic
     * discovery leaves ServicesDiscovered and returns to it. Teardown runs Disconnecting,
     * ReleasingResources, ResourcesReleased, Disconnected. Map and sets keep insertion order,
     * which fixes the order of names in the error message.
     */
    private fun buildTransitions(): LinkedHashMap<Class<out State>, Set<Class<out State>>> {
        return linkedMapOf<Class<out State>, Set<Class<out State>>>().apply {

            put(
                State.Disconnected::class.java,
                setOf(
                    State.Connecting::class.java
                )
            )

            // Connecting is listed as its own target, so Connecting("a") followed by
            // Connecting("b") is accepted and the newer address replaces the older one.
            put(
                State.Connecting::class.java,
                setOf(
                    State.Connected::class.java,
                    State.Connecting::class.java,
                    State.Disconnecting::class.java
                )
            )

            put(
                State.Connected::class.java,
                setOf(
                    State.Connecting::class.java,
                    State.Disconnecting::class.java,
                    State.ServicesDiscovered::class.java
                )
            )

            // ServicesDiscovered is the hub of discovery: from here the machine starts a DIS, BSS
            // or MCSP discovery, becomes Ready, or falls back to Connected.
            put(
                State.ServicesDiscovered::class.java,
                setOf(
                    State.DiscoveringDisCharacteristics::class.java,
                    State.DiscoveringBssCharacteristics::class.java,
                    State.DiscoveringMcspCharacteristics::class.java,
                    State.Ready::class.java,
                    State.Connected::class.java
                )
            )

            // Ready can only go back to Connected, so reaching Disconnecting from here takes two
            // steps through Connected.
            put(
                State.Ready::class.java,
                setOf(
                    State.Connected::class.java
                )
            )

            put(
                State.DiscoveringDisCharacteristics::class.java,
                setOf(
                    State.DisCharacteristicsDiscovered::class.java
                )
            )

            put(
                State.DisCharacteristicsDiscovered::class.java,
                setOf(
                    State.ServicesDiscovered::class.java
                )
            )

            put(
                State.DiscoveringBssCharacteristics::class.java,
                setOf(
                    State.BssCharacteristicsDiscovered::class.java
                )
            )

            put(
                State.BssCharacteristicsDiscovered::class.java,
                setOf(
                    State.ServicesDiscovered::class.java
                )
            )

            put(
                State.DiscoveringMcspCharacteristics::class.java,
                setOf(
                    State.McspCharacteristicsDiscovered::class.java
                )
            )

            // After the MCSP group is found, the machine must pass through enabling or disabling
            // notifications before ServicesDiscovered is allowed again.
            put(
                State.McspCharacteristicsDiscovered::class.java,
                setOf(
                    State.EnablingNotifications::class.java,
                    State.DisablingNotifications::class.java
                )
            )

            put(
                State.EnablingNotifications::class.java,
                setOf(
                    State.NotificationsEnabled::class.java
                )
            )

            put(
                State.NotificationsEnabled::class.java,
                setOf(
                    State.ServicesDiscovered::class.java
                )
            )

            put(
                State.DisablingNotifications::class.java,
                setOf(
                    State.NotificationsDisabled::class.java
                )
            )

            put(
                State.NotificationsDisabled::class.java,
                setOf(
                    State.ServicesDiscovered::class.java
                )
            )

            put(
                State.Disconnecting::class.java,
                setOf(
                    State.ReleasingResources::class.java
                )
            )

            put(
                State.ReleasingResources::class.java,
                setOf(
                    State.ResourcesReleased::class.java,
                    State.Fatal::class.java
                )
            )

            put(
                State.ResourcesReleased::class.java,
                setOf(
                    State.Disconnected::class.java
                )
            )

            // From Fatal the machine either stops for good or goes through resource release again.
            put(
                State.Fatal::class.java,
                setOf(
                    State.Stopped::class.java,
                    State.ReleasingResources::class.java
                )
            )

            // An empty set makes Stopped terminal: every later transitionTo call is rejected and
            // logged.
            put(
                State.Stopped::class.java,
                setOf(
                )
            )
        }
    }

    /**
     * Derived from the last accepted transition, so a rejected call leaves it unchanged.
     */
    val state: State
        get() = transition.to

    fun transitionTo(newState: State): BleConnectionStateMachine {

        // Compares classes only. For an object state, javaClass is the object's own class, so
        // State.Ready matches the Ready entry. A class with no table entry counts as invalid.
        val valid = transitions[state.javaClass]?.contains(newState.javaClass) ?: false

        if (valid) {
            // The source class is read from the current state before the field is replaced, which
            // is why the log line can name both ends.
            transition = Transition2(from = state.javaClass, to = newState)
            AppLog.verbose(
                TAG,
                "Transitioning from '${transition.from.simpleName}'" +
                    " to '${transition.to.javaClass.simpleName}'"
            )
        } else {
            // Rejected moves change nothing and throw nothing. Example: from Connected,
            // transitionTo(Ready) logs "Invalid transition from 'Connected' to 'Ready' (valid
            // transition(s): [Connecting, Disconnecting, ServicesDiscovered])".
            val fromName = state.javaClass.simpleName
            val toName = newState.javaClass.simpleName
            val validStateNames = transitions[state.javaClass]?.map { it.simpleName }
            val message = "Invalid transition from '$fromName' to '$toName' (valid transition(s): $validStateNames)"
            AppLog.errorAtDepth(TAG, message, 1)
        }

        // Returning the machine lets calls chain. A rejected step does not stop the later steps,
        // which are then checked against the unchanged state.
        return this
    }

}
