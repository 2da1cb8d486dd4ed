// Stand-in for Minecraft's ServerAddress: host and port parsed from an address string, as TAERRA's mod calls it.
package net.minecraft.client.multiplayer.resolver;

/** A parsed server address; the port defaults to 25565. */
public record ServerAddress(String host, int port) {
    public static final int DEFAULT_PORT = 25565;

    /** Parses "host", "host:port", "[v6]" or "[v6]:port" (a bare IPv6 address is taken whole); bad input gives "server.invalid". */
    public static ServerAddress parseString(final String input) {
        String text = input == null ? "" : input.trim();
        try {
            if (text.startsWith("[")) {
                int close = text.indexOf(']');
                String host = text.substring(1, close);
                String rest = text.substring(close + 1);
                return new ServerAddress(host, rest.startsWith(":") ? port(rest.substring(1)) : DEFAULT_PORT);
            }
            int colon = text.indexOf(':');
            if (colon >= 0 && colon == text.lastIndexOf(':')) {
                return new ServerAddress(text.substring(0, colon), port(text.substring(colon + 1)));
            }
            if (text.isEmpty()) {
                throw new IllegalArgumentException("empty address");
            }
            return new ServerAddress(text, DEFAULT_PORT);
        } catch (RuntimeException e) {
            return new ServerAddress("server.invalid", DEFAULT_PORT);
        }
    }

    private static int port(final String text) {
        int port = Integer.parseInt(text);
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("bad port " + port);
        }
        return port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
    }
}
