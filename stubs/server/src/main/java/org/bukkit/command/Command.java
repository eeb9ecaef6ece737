// Stand-in for the Bukkit server API: the command that was run, handed to its executor.
package org.bukkit.command;

public class Command {
}
