/**
 * Stand-in for the module com.e1c.chassis.gears: the precondition checks that the library uses.
 */
module com.e1c.chassis.gears {
    exports com.e1c.chassis.gears.base;
}
