// Stand-in for the plug-ins a Talrorix server runs beside it (GriefDefender, LuckPerms, Vault): named, enabled
// plug-ins whose work is done by the stand-in APIs (hooks) the server registers for them.
package com.talrorix.standin;

import org.bukkit.plugin.java.JavaPlugin;

public class StandInPlugin extends JavaPlugin {
}
