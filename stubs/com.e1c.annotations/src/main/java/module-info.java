/**
 * Stand-in for the module com.e1c.annotations: the nullness annotations that the library uses.
 */
module com.e1c.annotations {
    requires transitive jcip.annotations;
    exports com.e1c.annotations;
}
