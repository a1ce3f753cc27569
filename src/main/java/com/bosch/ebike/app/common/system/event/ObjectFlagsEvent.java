package com.bosch.ebike.app.common.system.event;

/**
 * An event that includes an object and two flags
 */
public class ObjectFlagsEvent {
    /**
     * Untyped payload; receivers must cast it, and the two flags have no meaning fixed by this
     * class.
     */
    private final Object value;
    private final boolean first;
    private final boolean second;

    /**
     * Instantiates a new Object flags event.
     *
     * @param value  the value
     * @param first  the first flag
     * @param second the second flag
     */
    public ObjectFlagsEvent(Object value, boolean first, boolean second) {
        // Value and flags are stored exactly as given, with no checks.
        this.value = value;
        this.first = first;
        this.second = second;
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Is first boolean.
     *
     * @return the boolean
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * Is second boolean.
     *
     * @return the boolean
     */
    public boolean isSecond() {
        return second;
    }
}
