// Stand-in for Minecraft's ServerData: the server entry the client is connected to, as TAERRA's mod reads it.
package net.minecraft.client.multiplayer;

/** A server list entry: its name and address ("host", "host:port" or "[ipv6]:port"). */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(final String name, final String ip) {
        this.name = name;
        this.ip = ip;
    }
}
