// Stand-in for the Bukkit server API: static access to the running server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running) { server = running; }

    /**
     * Only online players are found; the name is matched without regard to case.
     */
    public static Player getPlayer(String name) {
        for (Player p : server.getOnlinePlayers())
            if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
}
