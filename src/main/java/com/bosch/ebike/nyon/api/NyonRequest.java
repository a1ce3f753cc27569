package com.bosch.ebike.nyon.api;

/**
 * Instance obtainable via {@link NyonApi#createRequest()} following a generic request style.
 * <p>
 *     <ul>
 *         <li>{@link #setListener(Object)} is used to install any callback handler</li>
 *         <li>{@link #execute(Object)} is used to fire the request</li>
 *         <li>{@link #cancel()} is used to cancel a pending request</li>
 *     </ul>
 * </p>
 */
public interface NyonRequest<Arguments, Listener> {

    /**
     * Use this method to attach a listener to this request.
     * @param listener the callback handler
     */
    void setListener(Listener listener);

    /**
     * Executes the request with given arguments.
     * @param arguments the object required to execute request
     */
    void execute(Arguments arguments);

    /**
     * Cancels a pending request.
     */
    void cancel();

}
