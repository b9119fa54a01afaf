// Stand-in for the Paper API (org.bukkit.command.TabCompleter): completes a plug-in command's arguments.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
