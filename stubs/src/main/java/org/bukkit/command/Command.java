// Stand-in for the Paper API (org.bukkit.command.Command): a command.
package org.bukkit.command;

public abstract class Command {
}
