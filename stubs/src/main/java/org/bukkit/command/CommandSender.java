// Stand-in for the Paper API (org.bukkit.command.CommandSender): who runs a command and gets its replies.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    @Override
    void sendMessage(Component message);

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
