/**
 * Набор утилит для работы c обобщением на http.
 */
module com.e1c.chassis.http.utils {
  // Transitive requirements let any module reading this one read Netty, SLF4J and the annotations.
  requires transitive io.netty.buffer;
  requires transitive io.netty.transport;
  requires transitive io.netty.codec.http;
  requires transitive io.netty.codec;
  requires transitive org.slf4j;
  requires transitive com.e1c.annotations;
  // Used only internally, so not passed on to reading modules.
  requires com.e1c.g5i18n;
  requires transitive com.e1c.chassis.http;
  requires com.e1c.chassis.gears;
  exports com.e1c.chassis.http.utils;
  exports com.e1c.chassis.http.utils.security;
}
