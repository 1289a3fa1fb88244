/**
 * Stand-in for the module com.e1c.chassis.http: the server types that the library uses.
 */
module com.e1c.chassis.http {
    requires transitive io.netty.common;
    requires transitive io.netty.transport;
    requires transitive io.netty.codec.http;
    exports com.e1c.chassis.http;
}
