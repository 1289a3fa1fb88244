// Stand-in for the precondition checks of the module com.e1c.chassis.gears.
package com.e1c.chassis.gears.base;

/**
 * Argument and state checks.
 */
public final class GearsPreconditions {

    private GearsPreconditions() {
    }

    /**
     * Checks an argument.
     *
     * @param condition condition that must hold
     * @param message   message of the exception
     * @throws IllegalArgumentException if the condition is false
     */
    public static void checkArgument(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks a state.
     *
     * @param condition condition that must hold
     * @param message   message of the exception
     * @throws IllegalStateException if the condition is false
     */
    public static void checkState(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
