// Stand-in for a Minecraft server (Paper/Spigot): runs plug-in jars and lets a console act for players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads plug-in jars and runs their commands, events and tasks. Time passes only through the console's tick verb, so a session runs the same every time. What a
 * player is sent prints as "[to NAME] text", log lines as "[LEVEL] [PluginName] text", with the
 * colour codes left out.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {

    private final File                       root;
    private final PrintStream                out;
    private final World                      world              = new World();
    private final List<PluginClassLoader>    loaders            = new ArrayList<>();
    private final Map<String, PluginCommand> commands           = new HashMap<>();
    private final Map<String, String>        permissionDefaults = new HashMap<>();
    private final Map<String, Player>        players            = new LinkedHashMap<>();
    private final Set<String>                ops                = new HashSet<>();
    private final List<Handler>              handlers           = new ArrayList<>();
    private final List<Task>                 tasks              = new ArrayList<>();
    private long                             currentTick;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message)         { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out  = out;
        Bukkit.setServer(this);
    }

    /**
     * Starts with the plug-in jars named, in the current folder, and reads console lines until
     * stop or the end of the input.
     */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(Arrays.stream(args).map(File::new).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
            // each line is run by console()
        }
        server.stop();
    }

    public void print(String text) {
        out.println(text.replaceAll("§.", ""));
    }

    // ── Plug-ins ─────────────────────────────────────────────────────────

    /**
     * Loads every jar, then enables each after those of its soft-dependencies that are present.
     */
    public void start(List<File> jars) throws IOException {
        for (File jar : jars) loaders.add(new PluginClassLoader(this, jar, new File(root, "plugins")));
        List<PluginClassLoader> waiting = new ArrayList<>(loaders);
        while (!waiting.isEmpty()) {
            PluginClassLoader next = waiting.stream()
                    .filter(l -> waiting.stream().noneMatch(o -> l.softDepend().contains(o.name)))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            enable(next);
        }
    }

    List<PluginClassLoader> loaders() { return loaders; }

    @SuppressWarnings("unchecked")
    private void enable(PluginClassLoader l) {
        l.logger.info("Enabling " + l.name + " v" + l.description.get("version"));
        ((Map<String, Map<String, Object>>) l.description.getOrDefault("commands", Map.of())).forEach((name, cmd) -> {
            PluginCommand command = new PluginCommand();
            l.commands.put(name, command);
            commands.put(name.toLowerCase(), command);
            Object aliases = cmd != null ? cmd.get("aliases") : null;
            for (Object alias : aliases instanceof List<?> list ? list : aliases != null ? List.of(aliases) : List.of())
                commands.put(alias.toString().toLowerCase(), command);
        });
        ((Map<String, Map<String, Object>>) l.description.getOrDefault("permissions", Map.of()))
                .forEach((permission, p) -> permissionDefaults.put(permission, String.valueOf(p.get("default"))));
        try {
            l.plugin = (JavaPlugin) l.loadClass((String) l.description.get("main")).getDeclaredConstructor().newInstance();
            l.plugin.onEnable();
            l.enabled = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            l.logger.severe("Error occurred while enabling " + l.name + ": " + e);
            e.printStackTrace(out);
            if (l.plugin != null) l.plugin.onDisable();
        }
    }

    /**
     * Disables the plug-ins in the reverse of the order they were enabled in.
     */
    public void stop() {
        for (int i = loaders.size() - 1; i >= 0; i--) {
            PluginClassLoader l = loaders.get(i);
            if (!l.enabled) continue;
            l.enabled = false;
            l.logger.info("Disabling " + l.name);
            l.plugin.onDisable();
        }
    }

    @Override
    public boolean isPluginEnabled(String name) {
        return loaders.stream().anyMatch(l -> l.enabled && l.name.equals(name));
    }

    /**
     * The console has every permission; a player has one whose default is op only while op.
     */
    public boolean hasPermission(String player, String permission) {
        boolean op = ops.contains(player.toLowerCase());
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true"            -> true;
            case "false"           -> false;
            case "not op", "notop" -> !op;
            default                -> op;
        };
    }

    // ── Server ───────────────────────────────────────────────────────────

    @Override public PluginManager getPluginManager()       { return this; }
    @Override public BukkitScheduler getScheduler()         { return this; }
    @Override public Collection<Player> getOnlinePlayers()  { return List.copyOf(players.values()); }
    @Override public CommandSender getConsoleSender()       { return console; }

    /**
     * The first word names the command or one of its aliases, in any case.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * A trailing space leaves an empty last word, which the completer completes.
     */
    private List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getTabCompleter() == null) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ── Events ───────────────────────────────────────────────────────────

    private record Handler(Listener listener, Method method, EventPriority priority) {}

    @Override
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h != null && m.getParameterCount() == 1) handlers.add(new Handler(listener, m, h.priority()));
        }
        // The sort is stable, so handlers of one priority keep the order they were registered in.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /**
     * Every handler whose parameter type accepts the event gets it, LOWEST first, and sees the
     * cancellations made before it.
     */
    private <E> E callEvent(E event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                print("[SEVERE] Could not pass " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getName());
                (e.getCause() != null ? e.getCause() : e).printStackTrace(out);
            }
        }
        return event;
    }

    // ── Scheduler ────────────────────────────────────────────────────────

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long     period;
        private long           due;
        private boolean        cancelled;

        private Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due      = due;
            this.period   = period;
        }

        @Override public void cancel() { cancelled = true; }
    }

    @Override
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * A delay below 1 tick runs on the next tick; a period below 1 runs the task once.
     */
    @Override
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    private void tick(long count) {
        for (long i = 0; i < count; i++) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.cancelled || t.due > currentTick) continue;
                if (t.period > 0) t.due += t.period;
                else t.cancelled = true;
                try {
                    t.runnable.run();
                } catch (RuntimeException e) {
                    print("[WARNING] A task threw " + e);
                    e.printStackTrace(out);
                }
            }
            tasks.removeIf(t -> t.cancelled);
        }
    }

    // ── Console ──────────────────────────────────────────────────────────

    /**
     * Runs one console line: a verb that acts for a player or the world, or else a console
     * command. Answers false once the line is stop.
     */
    public boolean console(String line) {
        String[] w = line.trim().split(" +");
        try {
            switch (w[0].toLowerCase()) {
                case ""         -> { }
                case "stop"     -> { return false; }
                case "join"     -> join(w[1]);
                case "quit"     -> quit(player(w[1]));
                case "op"       -> { ops.add(w[1].toLowerCase()); print("Made " + w[1] + " a server operator"); }
                case "die"      -> die(player(w[1]), null);
                case "respawn"  -> callEvent(new PlayerRespawnEvent(player(w[1])));
                case "as"       -> dispatchCommand(player(w[1]), rest(line));
                case "tab"      -> print("[tab] " + String.join(" ", tabComplete(player(w[1]), rest(line))));
                case "move"     -> move(player(w[1]), location(w, 2), w.length > 5 && w[5].equalsIgnoreCase("air"));
                case "fly"      -> player(w[1]).setFlying(w[2].equalsIgnoreCase("on"));
                case "spawn"    -> {
                    Entity e = world.spawnEntity(location(w, 2), EntityType.valueOf(w[1].toUpperCase()));
                    print("Spawned #" + world.getEntities().size() + " " + e.getType());
                }
                case "entities" -> {
                    List<Entity> all = world.getEntities();
                    for (int i = 0; i < all.size(); i++)
                        if (!all.get(i).isDead()) print("#" + (i + 1) + " " + describe((LivingEntity) all.get(i)));
                }
                case "hit"      -> {
                    EntityDamageByEntityEvent e = callEvent(new EntityDamageByEntityEvent(player(w[1]), target(w[2])));
                    print(e.isCancelled() ? "The hit was cancelled" : "The hit went through");
                }
                case "kill"     -> die(target(w[2]), player(w[1]));
                case "tick"     -> tick(Long.parseLong(w[1]));
                default         -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("[SEVERE] " + e);
            e.printStackTrace(out);
        }
        return true;
    }

    /** What follows the verb and the player's name, trailing spaces kept. */
    private static String rest(String line) {
        return line.stripLeading().split(" +", 3)[2];
    }

    private static Location location(String[] w, int from) {
        return new Location(Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]), 0);
    }

    private Player player(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    /** A player's name, or the number that entities gives a mob. */
    private LivingEntity target(String nameOrNumber) {
        if (!nameOrNumber.chars().allMatch(Character::isDigit)) return player(nameOrNumber);
        Entity e = world.getEntities().get(Integer.parseInt(nameOrNumber) - 1);
        if (e.isDead()) throw new IllegalArgumentException("#" + nameOrNumber + " is dead");
        return (LivingEntity) e;
    }

    private static String describe(LivingEntity e) {
        Location l = e.getLocation();
        return String.format(Locale.ROOT, "%s \"%s\" at %.1f %.1f %.1f scale %.2f speed %.2f",
                e.getType(), Objects.toString(e.getCustomName(), ""), l.getX(), l.getY(), l.getZ(),
                e.getAttribute(Attribute.GENERIC_SCALE).getBaseValue(),
                e.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue());
    }

    private void join(String name) {
        Player p = new Player(this, name, world, new Location(0, 64, 0, 0));
        players.put(name.toLowerCase(), p);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(p));
    }

    /** The quit event runs while the player is still online. */
    private void quit(Player p) {
        callEvent(new PlayerQuitEvent(p));
        players.remove(p.getName().toLowerCase());
        p.setOnline(false);
        print(p.getName() + " left the game");
    }

    /** The player stands at the new place, on the ground unless in the air, when the event runs. */
    private void move(Player p, Location to, boolean inAir) {
        Location from = p.getLocation();
        p.setOnGround(!inAir);
        p.teleport(to);
        callEvent(new PlayerMoveEvent(p, from, to));
    }

    /** A player stays online after dying; a mob is removed once its death event has run. */
    private void die(LivingEntity victim, Player killer) {
        victim.setKiller(killer);
        callEvent(victim instanceof Player p ? new PlayerDeathEvent(p) : new EntityDeathEvent(victim));
        if (!(victim instanceof Player)) victim.remove();
        print((victim instanceof Player p ? p.getName() : victim.getType().toString()) + " died");
    }
}
