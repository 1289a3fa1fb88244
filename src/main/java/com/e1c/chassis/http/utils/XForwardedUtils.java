package com.e1c.chassis.http.utils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;

import java.util.Locale;
import java.util.Set;

/**
 * Utils for HTTP X-Forwarded* headers.
 */
public final class XForwardedUtils {
    /**
     * X-Forwarded header common part.
     */
    public static final String X_FORWARDED = "x-forwarded-";

    /**
     * X-Forwarded-For header.
     */
    public static final String X_FORWARDED_FOR = X_FORWARDED + "for";

    /**
     * X-Forwarded-Proto header.
     */
    public static final String X_FORWARDED_PROTO = X_FORWARDED + "proto";

    /**
     * X-Forwarded-Host header.
     */
    public static final String X_FORWARDED_HOST = X_FORWARDED + "host";

    /**
     * X-Forwarded-Port header.
     */
    public static final String X_FORWARDED_PORT = X_FORWARDED + "port";

    /**
     * X-Forwarded-Prefix header.
     */
    public static final String X_FORWARDED_PREFIX = X_FORWARDED + "prefix";

    private static final String URL_HTTP = "http://";
    private static final String URL_HTTPS = "https://";

    private static final String USER_INFO_DELIMITER = "@";
    private static final String HOST_PORT_DELIMITER = ":";
    private static final String IPV6_LITERAL_END = "]";
    private static final String SEGMENT_DELIMITER = "/";
    private static final String QUERY_DELIMITER = "?";
    private static final String FRAGMENT_DELIMITER = "#";
    private static final String HEADER_VALUES_DELIMITER = ",";

    /**
     * Constructor.
     */
    private XForwardedUtils() {
        // Nop
    }

    /**
     * Tells either the request contains at least one standard X-Forwarded HTTP header.
     *
     * @param request request
     * @return false is returned if the request contains no standard X-Forwarded headers, otherwise true.
     */
    public static boolean containsXForwarded(final HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null.");
        }
        final Set<String> headerNames = request.headers().names();
        for (String h : headerNames) {
            // Matching is by the "x-forwarded-" prefix in any case, so non-standard X-Forwarded-*
            // headers also count.
            if (h.toLowerCase(Locale.US).startsWith(X_FORWARDED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds new client IP address to the X-Forwarded-For header.
     *
     * @param request        HTTP request
     * @param clientAddress  client address
     */
    public static void addToXForwardedFor(final HttpRequest request, final String clientAddress) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null.");
        }
        if (clientAddress == null) {
            throw new IllegalArgumentException("clientAddress must not be null.");
        }
        // A new address is appended after a comma, for example "a" plus "b" gives "a,b", keeping
        // the earliest client first.
        final String xForwardedFor = request.headers().get(X_FORWARDED_FOR, "");
        if (xForwardedFor.length() > 0) {
            request.headers().set(X_FORWARDED_FOR, xForwardedFor + HEADER_VALUES_DELIMITER + clientAddress);
        } else {
            request.headers().set(X_FORWARDED_FOR, clientAddress);
        }
    }

    /**
     * Tries to parse host and port from the available data. Returns false if either the host or port parsing failed.
     *
     * @param request  HTTP request
     * @return true of false, see the description.
     */
    public static boolean isHostAndPortParseable(final HttpRequest request) {
        try {
            // Both parsers signal failure by throwing, so any exception here means not parseable;
            // a port of 0 is only the default.
            parseEffectiveHost(request);
            parseEffectivePort(request, 0);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Parses effective (main) host from the available data.
     *
     * @param request  HTTP request
     * @return host
     */
    public static String parseEffectiveHost(final HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null.");
        }
        // X-Forwarded-Host wins over the request URI and the Host header; a blank value is ignored
        // and lookup falls through.
        if (request.headers().contains(X_FORWARDED_HOST)) {
            final String xForwardedHost = request.headers().get(X_FORWARDED_HOST);
            if (xForwardedHost != null && !xForwardedHost.isBlank()) {
                return xForwardedHost;
            }
        }

        String uri = request.uri();
        if (uri != null) {
            uri = uri.toLowerCase(Locale.US);
            if (uri.startsWith(URL_HTTP) || uri.startsWith(URL_HTTPS)) {
                uri = parseHostAndPortFromAuthorityAndBeyond(
                        uri.startsWith(URL_HTTP) ? uri.substring(URL_HTTP.length()) : uri.substring(URL_HTTPS.length()));
                return parseHostFromHostAndPort(uri);
            }
        }

        // A missing Host header makes the parser throw, so the final exception below is reached
        // only if the chain changes.
        uri = parseHostAndPortFromAuthorityAndBeyond(request.headers().get(HttpHeaderNames.HOST));
        final String host = parseHostFromHostAndPort(uri);
        if (host != null) {
            return host;
        }

        throw new IllegalArgumentException("Can't determine host.");
    }

    /**
     * Parses effective (main) port from the available data.
     *
     * @param request        HTTP request
     * @param defaultValue   default value
     * @return port
     */
    public static int parseEffectivePort(final HttpRequest request, final int defaultValue) {
        if (request.headers().contains(X_FORWARDED_PORT)) {
            final String xForwardedPort = request.headers().get(X_FORWARDED_PORT);
            if (xForwardedPort != null && !xForwardedPort.isBlank()) {
                // A non-numeric value throws NumberFormatException, and zero or below throws, so
                // the message's "negative" includes zero.
                final int port = Integer.parseInt(xForwardedPort);
                if (port > 0) {
                    return port;
                } else {
                    throw new IllegalArgumentException(X_FORWARDED_PORT + " contains negative value.");
                }
            }
        } else if (request.headers().contains(X_FORWARDED_HOST)) {
            // If only X-Forwarded-Host is present, the port comes from the default, not from the
            // URI or Host header.
            return defaultValue;
        }

        String uri = request.uri();
        if (uri != null) {
            uri = uri.toLowerCase(Locale.US);
            if (uri.startsWith(URL_HTTP) || uri.startsWith(URL_HTTPS)) {
                uri = parseHostAndPortFromAuthorityAndBeyond(
                        uri.startsWith(URL_HTTP) ? uri.substring(URL_HTTP.length()) : uri.substring(URL_HTTPS.length()));
                return parsePortFromHostAndPort(uri, defaultValue);
            }
        }

        uri = parseHostAndPortFromAuthorityAndBeyond(request.headers().get(HttpHeaderNames.HOST));
        return parsePortFromHostAndPort(uri, defaultValue);
    }

    /**
     * Parses host and port from the authority and beyond.
     *
     * @param authorityAndBeyond string that starts with authority and may contain path, query and fragment parts
     * @return host and port (':' symbol if present)
     */
    private static String parseHostAndPortFromAuthorityAndBeyond(final String authorityAndBeyond) {
        if (authorityAndBeyond == null || authorityAndBeyond.isBlank() || authorityAndBeyond.startsWith(URL_HTTP)
                || authorityAndBeyond.startsWith(URL_HTTPS)) {
            throw new IllegalArgumentException(
                    "uri must not be null, empty or being presented in an absolute form.");
        }

        try {
            String result = authorityAndBeyond;
            // Each cut keeps what precedes the delimiter, so the authority ends at the first of '/',
            // '?' or '#', for example "u@h:80?q=/p" gives "u@h:80" then "h:80".
            final int pathBeginIndex = result.indexOf(SEGMENT_DELIMITER);
            if (pathBeginIndex > -1) {
                result = result.substring(0, pathBeginIndex);
            }
            final int queryBeginIndex = result.indexOf(QUERY_DELIMITER);
            if (queryBeginIndex > -1) {
                result = result.substring(0, queryBeginIndex);
            }
            final int fragmentBeginIndex = result.indexOf(FRAGMENT_DELIMITER);
            if (fragmentBeginIndex > -1) {
                result = result.substring(0, fragmentBeginIndex);
            }

            final int userInfoEndIndex = result.indexOf(USER_INFO_DELIMITER);
            if (userInfoEndIndex > -1) {
                // Text after the first '@' is kept, so user info is dropped.
                result = result.substring(userInfoEndIndex + 1);
            }
            return result;
        } catch (IndexOutOfBoundsException ex) {
            throw new IllegalArgumentException("uri has invalid structure.");
        }
    }

    /**
     * Parses host from the given host:port string.
     *
     * @param hostAndPort host and port
     * @return host itself
     */
    private static String parseHostFromHostAndPort(final String hostAndPort) {
        if (hostAndPort == null || hostAndPort.isBlank()) {
            throw new IllegalArgumentException("hostAndPort must not be null or empty.");
        }

        // The first ':' after a closing ']' splits host from port, so a bracketed IPv6 literal such
        // as "[::1]:80" gives "[::1]".
        final int portDelimiterIndex = hostAndPort.indexOf(HOST_PORT_DELIMITER, hostAndPort.indexOf(IPV6_LITERAL_END) + 1);
        if (portDelimiterIndex > -1) {
            final String host = hostAndPort.substring(0, portDelimiterIndex);
            if (host.isEmpty()) {
                throw new IllegalArgumentException("hostAndPort has invalid structure.");
            }
            return host;
        }

        return hostAndPort;
    }

    /**
     * Parses port from the given host:port string.
     *
     * @param hostAndPort    host and port
     * @param defaultValue   default value
     * @return port
     */
    private static int parsePortFromHostAndPort(final String hostAndPort, final int defaultValue) {
        if (hostAndPort == null || hostAndPort.isBlank()) {
            throw new IllegalArgumentException("hostAndPort must not be null or empty.");
        }

        final int portDelimiterIndex = hostAndPort.indexOf(HOST_PORT_DELIMITER, hostAndPort.indexOf(IPV6_LITERAL_END) + 1);
        if (portDelimiterIndex > -1) {
            final int portBeginIndex = portDelimiterIndex + 1;
            // A trailing ':' with nothing after it is rejected, for example "h:".
            if (portBeginIndex >= hostAndPort.length()) {
                throw new IllegalArgumentException("hostAndPort has invalid structure: " + hostAndPort);
            }
            // Non-numeric text after ':' throws NumberFormatException, for example "h:x".
            final int port = Integer.parseInt(hostAndPort.substring(portBeginIndex));
            if (port > 0) {
                return port;
            } else {
                throw new NumberFormatException("Port must be positive.");
            }
        }
        return defaultValue;
    }
}
