// Stand-in for the Bukkit server API: a player, whose state the stand-in server's console sets.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

import standin.StandInServer;

public class Player extends LivingEntity implements CommandSender {

    private final StandInServer server;
    private final String        name;
    private final World         world;
    private boolean             online   = true;
    private boolean             onGround = true;
    private boolean             flying;

    /**
     * The id comes from the name, as on a server in offline mode, so a player who joins again is
     * the same player.
     */
    public Player(StandInServer server, String name, World world, Location location) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                EntityType.PLAYER, location);
        this.server = server;
        this.name   = name;
        this.world  = world;
    }

    public String  getName()    { return name; }
    public World   getWorld()   { return world; }
    public boolean isOnline()   { return online; }
    public boolean isOnGround() { return onGround; }
    public boolean isFlying()   { return flying; }

    public void setOnline(boolean online)     { this.online = online; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void setFlying(boolean flying)     { this.flying = flying; }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }
}
