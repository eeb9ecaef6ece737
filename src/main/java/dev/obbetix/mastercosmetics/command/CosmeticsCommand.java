/*
 * Handles the /mastercosmetics subcommands and their tab completion. Player subcommands (list,
 * equip, unequip, unequipall) act on the sender's own PlayerData through CosmeticManager, while
 * give, remove and reload need the mastercosmetics.admin permission and act on any online player.
 * give and remove change ownership and save that player's data immediately. Every reply is built
 * from the configured prefix plus a message template and is colour-translated through
 * ConfigManager.color.
 */
package dev.obbetix.mastercosmetics.command;

import dev.obbetix.mastercosmetics.MasterCosmetics;
import dev.obbetix.mastercosmetics.config.ConfigManager;
import dev.obbetix.mastercosmetics.cosmetic.Cosmetic;
import dev.obbetix.mastercosmetics.data.PlayerData;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CosmeticsCommand implements CommandExecutor, TabCompleter {

    private final MasterCosmetics plugin;

    public CosmeticsCommand(MasterCosmetics plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // A bare command with no arguments shows the help text.
        if (args.length == 0) { sendHelp(sender); return true; }

        // Only the subcommand name is lowercased; cosmetic ids in args are passed to getCosmetic
        // exactly as typed.
        switch (args[0].toLowerCase()) {

            // ── /mc list ───────────────────────────────────────────────────────
            case "list" -> {
                // The pattern binding gives a typed Player p; console senders get a fixed reply
                // instead.
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command.")); return true;
                }
                PlayerData data = plugin.getPlayerDataManager().get(p);
                if (data.getEquipped().isEmpty()) { p.sendMessage(msg(p, "list-empty")); return true; }
                p.sendMessage(msg(p, "list-header"));
                for (String id : data.getEquipped()) {
                    Cosmetic c = plugin.getCosmeticManager().getCosmetic(id);
                    // An equipped id that has no loaded cosmetic is still listed, with "?" as its
                    // category.
                    String cat  = c != null ? c.getCategory() : "?";
                    p.sendMessage(color(plugin.getConfigManager().getPrefix()
                            + plugin.getConfigManager().getMessage("list-entry")
                            .replace("{id}", id).replace("{category}", cat)));
                }
            }

            // ── /mc equip <id> ─────────────────────────────────────────────────
            case "equip" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command.")); return true;
                }
                if (args.length < 2) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cUsage: /mc equip <id>")); return true; }
                Cosmetic c = plugin.getCosmeticManager().getCosmetic(args[1]);
                if (c == null) { p.sendMessage(notFound(args[1])); return true; }
                PlayerData data = plugin.getPlayerDataManager().get(p);
                // Ownership is checked before anything is equipped, so an unknown id and an
                // unowned id produce different messages.
                if (!data.owns(c.getId())) {
                    p.sendMessage(color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("not-owned")));
                    return true;
                }
                // equip acts as a toggle: running it for an already equipped id unequips that
                // cosmetic.
                if (data.isEquipped(c.getId())) {
                    plugin.getCosmeticManager().unequip(p, c);
                } else {
                    plugin.getCosmeticManager().equip(p, c);
                }
            }

            // ── /mc unequip <id> ───────────────────────────────────────────────
            case "unequip" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command.")); return true;
                }
                if (args.length < 2) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cUsage: /mc unequip <id>")); return true; }
                Cosmetic c = plugin.getCosmeticManager().getCosmetic(args[1]);
                if (c == null) { p.sendMessage(notFound(args[1])); return true; }
                // Unlike equip, there is no ownership or equipped check here; the request goes
                // straight to CosmeticManager.
                plugin.getCosmeticManager().unequip(p, c);
            }

            // ── /mc unequipall ─────────────────────────────────────────────────
            case "unequipall" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cOnly players can use this command.")); return true;
                }
                plugin.getCosmeticManager().unequipAll(p);
            }

            // ── /mc give <player> <id> ─────────────────────────────────────────
            case "give" -> {
                // The permission check comes first, so a non-admin sees no-permission even when
                // the arguments are wrong.
                if (!sender.hasPermission("mastercosmetics.admin")) { sender.sendMessage(noPerms()); return true; }
                if (args.length < 3) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cUsage: /mc give <player> <id>")); return true; }
                // Only online players resolve; an offline name yields "Player not found".
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cPlayer not found.")); return true; }
                Cosmetic c = plugin.getCosmeticManager().getCosmetic(args[2]);
                if (c == null) { sender.sendMessage(notFound(args[2])); return true; }
                // Ownership is stored under the cosmetic's own id rather than the typed argument
                // and is saved right away, so it survives a restart.
                plugin.getPlayerDataManager().get(target).addOwned(c.getId());
                plugin.getPlayerDataManager().save(target.getUniqueId());
                // In the give-done template, {name} becomes the cosmetic's display name and
                // {player} becomes the target's name.
                sender.sendMessage(color(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("give-done")
                        .replace("{name}", c.getDisplayName()).replace("{player}", target.getName())));
                target.sendMessage(color(plugin.getConfigManager().getPrefix()
                        + "&aYou received the cosmetic &e" + c.getDisplayName() + "&a! Use &e/mc equip " + c.getId() + " &ato equip it."));
            }

            // ── /mc remove <player> <id> ───────────────────────────────────────
            case "remove" -> {
                if (!sender.hasPermission("mastercosmetics.admin")) { sender.sendMessage(noPerms()); return true; }
                if (args.length < 3) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cUsage: /mc remove <player> <id>")); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage(color(plugin.getConfigManager().getPrefix() + "&cPlayer not found.")); return true; }
                Cosmetic c = plugin.getCosmeticManager().getCosmetic(args[2]);
                if (c == null) { sender.sendMessage(notFound(args[2])); return true; }
                PlayerData data = plugin.getPlayerDataManager().get(target);
                // Unequipping before removing ownership stops the target from being left with an
                // equipped cosmetic they no longer own.
                if (data.isEquipped(c.getId())) plugin.getCosmeticManager().unequip(target, c);
                data.removeOwned(c.getId());
                plugin.getPlayerDataManager().save(target.getUniqueId());
                sender.sendMessage(color(plugin.getConfigManager().getPrefix()
                        + plugin.getConfigManager().getMessage("remove-done")
                        .replace("{name}", c.getDisplayName()).replace("{player}", target.getName())));
            }

            // ── /mc reload ─────────────────────────────────────────────────────
            case "reload" -> {
                if (!sender.hasPermission("mastercosmetics.admin")) { sender.sendMessage(noPerms()); return true; }
                // The reload message is read after plugin.reload(), so it uses the newly loaded
                // text.
                plugin.reload();
                sender.sendMessage(color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("reload")));
            }

            // Any unrecognised subcommand falls back to the help text.
            default -> sendHelp(sender);
        }
        // Returning true in every case stops Bukkit from also printing the plugin.yml usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions are collected here; for argument counts with no branch below, the list comes
        // back empty.
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            List.of("list","equip","unequip","unequipall","give","remove","reload").forEach(s -> {
                // A case-insensitive prefix match, so typing "EQ" suggests "equip".
                if (s.startsWith(args[0].toLowerCase())) list.add(s);
            });
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                case "equip", "unequip" -> {
                    if (sender instanceof Player p) {
                        // Both equip and unequip suggest only cosmetics the sender owns, comparing
                        // the lowercased typed prefix against each stored id.
                        plugin.getPlayerDataManager().get(p).getOwned().forEach(id -> {
                            if (id.startsWith(args[1].toLowerCase())) list.add(id);
                        });
                    }
                }
                // Player names are compared in lowercase but suggested in their original case, so
                // "st" offers "Steve".
                case "give", "remove" -> Bukkit.getOnlinePlayers().forEach(p -> {
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) list.add(p.getName());
                });
            }
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("give") || args[0].equalsIgnoreCase("remove"))) {
            // The third argument of give or remove suggests every loaded cosmetic id, whether or
            // not the target owns it.
            plugin.getCosmeticManager().getAll().forEach(c -> {
                if (c.getId().startsWith(args[2].toLowerCase())) list.add(c.getId());
            });
        }
        return list;
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void sendHelp(CommandSender s) {
        s.sendMessage(color("&5&l━━━━━━━━ MasterCosmetics ━━━━━━━━"));
        s.sendMessage(color("  &e/mc list              &8- &7Show equipped cosmetics"));
        s.sendMessage(color("  &e/mc equip <id>        &8- &7Equip/unequip a cosmetic"));
        s.sendMessage(color("  &e/mc unequip <id>      &8- &7Remove a specific cosmetic"));
        s.sendMessage(color("  &e/mc unequipall        &8- &7Remove all cosmetics"));
        // The admin lines appear only for senders who hold the admin permission.
        if (s.hasPermission("mastercosmetics.admin")) {
            s.sendMessage(color("  &e/mc give <p> <id>    &8- &7[Admin] Give cosmetic to player"));
            s.sendMessage(color("  &e/mc remove <p> <id> &8- &7[Admin] Remove cosmetic from player"));
            s.sendMessage(color("  &e/mc reload           &8- &7[Admin] Reload config"));
        }
        s.sendMessage(color("&5&l━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
    }

    /**
     * Translates the colour codes used throughout, such as "&e", by delegating to the shared
     * static helper.
     */
    private String color(String s) { return ConfigManager.color(s); }
    /**
     * Combines the prefix with the message stored under the given config key and colours the
     * result.
     */
    private String msg(Player p, String key) { return color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage(key)); }
    /**
     * Fills {id} with the argument exactly as the sender typed it.
     */
    private String notFound(String id) { return color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("not-found").replace("{id}", id)); }
    private String noPerms() { return color(plugin.getConfigManager().getPrefix() + plugin.getConfigManager().getMessage("no-permission")); }
}
