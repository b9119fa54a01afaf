// Stand-in for the Paper API (org.bukkit.command.PluginCommand): a command from plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin owner, String usage, String permission) {
        this.owner = owner;
        this.usage = usage;
        this.permission = permission;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false the sender gets the usage from plugin.yml. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage("/" + label + " is not available.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
            return true;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }

    /** The completer's answer, or null when none is set. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? null : completer.onTabComplete(sender, this, alias, args);
    }
}
