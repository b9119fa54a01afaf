// Stand-in for a Paper server's console sender (org.bukkit.command.ConsoleCommandSender): has every permission;
// what it receives is printed as "[console] text".
package com.talrorix.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public class StandInConsoleSender implements ConsoleCommandSender {
    private final StandInServer server;

    public StandInConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        server.printLines("[console] ", PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendMessage(String message) {
        server.printLines("[console] ", StandInServer.stripLegacy(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
