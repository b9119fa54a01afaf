/*
 * Keeps lock data in one SQLite file in the plugin's data folder, reached through a single JDBC
 * connection that the constructor opens and every method shares. Each lock row is keyed by world
 * and block coordinates and carries owner, kind, active flag, reinforcement and lockpick attempt
 * count. Trusted players hang off a lock's id, while player settings and hopper owners have tables
 * of their own. Methods that use the connection are synchronized on this object, and writes go
 * through update, which logs an SQL failure and returns false. Location lookups go through
 * getLock, which asks the plugin for the left half and the double-chest partner so that both
 * halves resolve to the same record.
 */
package com.talrorix.chestlock;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * SQLite storage for locks, trusted players, player settings and hopper owners
 */
public class DatabaseManager {
    /**
     * Values stored in the kind column; the schema's default 'normal' matches KIND_NORMAL, and
     * LockRecord's kind tests compare against these strings.
     */
    public static final String KIND_NORMAL = "normal";
    public static final String KIND_ADMIN = "admin";
    public static final String KIND_OWNER = "owner";

    private final TalrorixPlugin plugin;
    /**
     * Null when opening failed or after close; the query methods check it first and fall back to
     * null, false, an empty result, or true in the case of lockpick alerts.
     */
    private Connection connection;

    /** One lock record; location is the block the record belongs to. */
    public record LockRecord(int id, Location location, String owner, String kind, boolean active,
                             int reinforcement, int lockpickAttempts) {
        public boolean isAdminLock() {
            return KIND_ADMIN.equals(kind);
        }

        public boolean isOwnerLock() {
            return KIND_OWNER.equals(kind);
        }
    }

    /**
     * The database is opened here, so it is ready before any other call; an opening error is only
     * logged and leaves the connection null.
     */
    public DatabaseManager(TalrorixPlugin plugin) {
        this.plugin = plugin;
        connect();
    }

    private void connect() {
        File folder = plugin.getDataFolder();
        // SQLite creates the database file but not missing parent folders, so the data folder must
        // exist before connecting.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        try {
            try {
                // Loading the driver class runs its static registration with DriverManager.
                Class.forName("org.sqlite.JDBC");
            } catch (ClassNotFoundException ignored) {
                // the driver may still be registered with DriverManager
            }
            // The URL has the form jdbc:sqlite: followed by an absolute path, and chestlocks.db is
            // created on the first connect.
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "chestlocks.db").getAbsolutePath());
            try (Statement st = connection.createStatement()) {
                // UNIQUE (world, x, y, z) allows one record per block, so creating or moving a
                // lock onto a block that already has one fails and is logged. New rows default to
                // kind normal, active, no reinforcement and no attempts.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS chest_locks ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                    + "owner TEXT NOT NULL, "
                    + "kind TEXT NOT NULL DEFAULT 'normal', "
                    + "active INTEGER NOT NULL DEFAULT 1, "
                    + "reinforcement INTEGER NOT NULL DEFAULT 0, "
                    + "lockpick_attempts INTEGER NOT NULL DEFAULT 0, "
                    + "UNIQUE (world, x, y, z))");
                // The (lock_id, uuid) key lists a player at most once per lock, which lets
                // addTrustedPlayer's INSERT OR REPLACE refresh the stored name.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS trusted_players ("
                    + "lock_id INTEGER NOT NULL, uuid TEXT NOT NULL, name TEXT NOT NULL, "
                    + "PRIMARY KEY (lock_id, uuid))");
                // auto_lock is nullable so that "no choice made" stays distinct from "off", and
                // lockpick_alerts defaults to 1 so a row created only for auto-lock leaves alerts
                // on.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS player_settings ("
                    + "uuid TEXT PRIMARY KEY, name TEXT, auto_lock INTEGER, "
                    + "lockpick_alerts INTEGER NOT NULL DEFAULT 1)");
                // One owner per hopper block; a new owner for the same block replaces the old one.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS hopper_owners ("
                    + "world TEXT NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                    + "uuid TEXT NOT NULL, PRIMARY KEY (world, x, y, z))");
                // Serves the WHERE owner = ? lookup in getAllChestLocksByOwner.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_chest_locks_owner ON chest_locks (owner)");
            }
        } catch (SQLException e) {
            // Tables created before the failure stay, and the CREATE IF NOT EXISTS statements
            // repeat harmlessly on the next start.
            plugin.getLogger().log(Level.SEVERE, "Could not open the lock database", e);
        }
    }

    /**
     * The field is cleared even when close throws, so later calls see a closed database instead of
     * retrying a broken connection.
     */
    public synchronized void close() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not close the lock database", e);
        }
        connection = null;
    }

    // ---- Locks ----

    /** The record of exactly this block, or null. */
    public synchronized LockRecord getLockAt(Location location) {
        if (connection == null || location == null || location.getWorld() == null) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT id, owner, kind, active, reinforcement, lockpick_attempts FROM chest_locks "
                + "WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
            setLocation(ps, 1, location);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // The returned location is rebuilt from block coordinates, so a query at x 10.7, z
                // -3.2 yields a record at block x 10, z -4.
                Location at = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
                return new LockRecord(rs.getInt("id"), at, rs.getString("owner"), rs.getString("kind"),
                    rs.getInt("active") != 0, rs.getInt("reinforcement"), rs.getInt("lockpick_attempts"));
            }
        } catch (SQLException e) {
            logError("read lock", e);
            return null;
        }
    }

    /** The record that governs this container: the block's own, else its double-chest partner's (left half first). */
    public LockRecord getLock(Location location) {
        if (location == null || location.getWorld() == null) return null;
        // For the right half of a double chest, left is the other block; if it holds no record,
        // the partner of left is the queried block itself, so a record on either half is found.
        Location left = plugin.getLeftHalfLocation(location);
        LockRecord record = getLockAt(left);
        if (record != null) return record;
        Location partner = plugin.findDoubleChestPartner(left);
        return partner != null ? getLockAt(partner) : null;
    }

    /**
     * Fails, logged and returning false, when the block already has a record, because of the
     * UNIQUE constraint; new locks start active.
     */
    public synchronized boolean createLock(Location location, String owner, String kind) {
        if (connection == null) return false;
        try (PreparedStatement ps = connection.prepareStatement(
                "INSERT INTO chest_locks (world, x, y, z, owner, kind, active) VALUES (?, ?, ?, ?, ?, ?, 1)")) {
            setLocation(ps, 1, location);
            ps.setString(5, owner);
            ps.setString(6, kind);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logError("create lock", e);
            return false;
        }
    }

    public synchronized boolean setLockActive(int lockId, boolean active) {
        // Only the flag changes; owner, kind, trusts and reinforcement stay with the id.
        return update("UPDATE chest_locks SET active = ? WHERE id = ?", active ? 1 : 0, lockId);
    }

    /** Removes the record of exactly this block and its trusted players. */
    public synchronized boolean deleteLockAt(Location location) {
        LockRecord record = getLockAt(location);
        if (record == null) return false;
        // The result of this delete is not checked, because a lock without trusts deletes no rows
        // and update then returns false.
        update("DELETE FROM trusted_players WHERE lock_id = ?", record.id());
        return update("DELETE FROM chest_locks WHERE id = ?", record.id());
    }

    /** Moves a record, with its trusted players, to another block of its world. */
    public synchronized boolean moveLock(int lockId, Location to) {
        // The world column is kept, and trusted_players rows follow because they reference the
        // unchanged id; a target block that already has a record makes the update fail.
        return update("UPDATE chest_locks SET x = ?, y = ?, z = ? WHERE id = ?",
            to.getBlockX(), to.getBlockY(), to.getBlockZ(), lockId);
    }

    public boolean isAdminLock(Location location) {
        LockRecord record = getLock(location);
        return record != null && record.isAdminLock();
    }

    public boolean isOwnerLock(Location location) {
        LockRecord record = getLock(location);
        return record != null && record.isOwnerLock();
    }

    public boolean setAdminLock(Location location, String owner) {
        return setLockKind(location, owner, KIND_ADMIN);
    }

    public boolean setOwnerLock(Location location, String owner) {
        return setLockKind(location, owner, KIND_OWNER);
    }

    /** Locks with the given kind: an existing record of the same owner is reactivated, another owner's is replaced. */
    private boolean setLockKind(Location location, String owner, String kind) {
        if (location == null) return false;
        LockRecord record = getLock(location);
        boolean done;
        // Owners are compared by exact, case-sensitive name; in that case the id stays, so trusts
        // and reinforcement survive the kind change.
        if (record != null && record.owner().equals(owner)) {
            done = update("UPDATE chest_locks SET kind = ?, active = 1 WHERE id = ?", kind, record.id());
        } else {
            // The replacement goes on the block that held the old record, which may be the right
            // half, and otherwise on the left half.
            Location at = record != null ? record.location() : plugin.getLeftHalfLocation(location);
            if (record != null) {
                deleteLockAt(at);
            }
            done = createLock(at, owner, kind);
        }
        // The cache is cleared whether or not the write succeeded, since a delete may have gone
        // through before a failed create.
        plugin.invalidateLock(location);
        return done;
    }

    /** Active locks of the owner, as block locations in loaded worlds. */
    public synchronized List<Location> getAllChestLocksByOwner(String owner) {
        // Rows whose world is not loaded are skipped, and an SQL error returns whatever was
        // collected before it.
        List<Location> locations = new ArrayList<>();
        if (connection == null) return locations;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT world, x, y, z FROM chest_locks WHERE owner = ? AND active = 1")) {
            ps.setString(1, owner);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    World world = plugin.getServer().getWorld(rs.getString("world"));
                    if (world != null) {
                        locations.add(new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z")));
                    }
                }
            }
        } catch (SQLException e) {
            logError("list locks", e);
        }
        return locations;
    }

    // ---- Reinforcement and lockpicking ----

    public int getChestReinforcementCount(Location location) {
        LockRecord record = getLock(location);
        return record != null ? record.reinforcement() : 0;
    }

    public boolean addReinforcement(Location location) {
        LockRecord record = getLock(location);
        // The count is raised in SQL from the stored value, not from the value getLock read; no
        // upper limit is applied here.
        return record != null && update("UPDATE chest_locks SET reinforcement = reinforcement + 1 WHERE id = ?", record.id());
    }

    /** One reinforcement level down, and the attempt count back to zero. */
    public boolean degradeReinforcement(Location location) {
        LockRecord record = getLock(location);
        // MAX keeps the level at zero: 2 becomes 1, and 0 stays 0, while the attempt count resets
        // in both cases.
        return record != null && update("UPDATE chest_locks SET reinforcement = MAX(reinforcement - 1, 0), "
            + "lockpick_attempts = 0 WHERE id = ?", record.id());
    }

    public boolean recordLockpickAttempt(Location location) {
        LockRecord record = getLock(location);
        return record != null && update("UPDATE chest_locks SET lockpick_attempts = lockpick_attempts + 1 WHERE id = ?", record.id());
    }

    public int getChestLockpickAttempts(Location location) {
        LockRecord record = getLock(location);
        return record != null ? record.lockpickAttempts() : 0;
    }

    // ---- Trusted players ----

    public synchronized boolean addTrustedPlayer(int lockId, UUID uuid, String name) {
        // A second trust of the same player on the same lock replaces the row and so refreshes the
        // stored name.
        return update("INSERT OR REPLACE INTO trusted_players (lock_id, uuid, name) VALUES (?, ?, ?)",
            lockId, uuid.toString(), name);
    }

    public synchronized boolean removeTrustedPlayer(int lockId, String name) {
        // Names match case-insensitively, so "steve" removes "Steve"; false when no row matched.
        return update("DELETE FROM trusted_players WHERE lock_id = ? AND name = ? COLLATE NOCASE", lockId, name);
    }

    public synchronized List<String> getTrustedPlayers(int lockId) {
        List<String> names = new ArrayList<>();
        if (connection == null) return names;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT name FROM trusted_players WHERE lock_id = ? ORDER BY name")) {
            ps.setInt(1, lockId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString("name"));
                }
            }
        } catch (SQLException e) {
            logError("list trusted players", e);
        }
        return names;
    }

    public synchronized boolean isPlayerTrusted(int lockId, UUID uuid) {
        if (connection == null) return false;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT 1 FROM trusted_players WHERE lock_id = ? AND uuid = ?")) {
            ps.setInt(1, lockId);
            ps.setString(2, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logError("check trusted player", e);
            return false;
        }
    }

    // ---- Player settings ----

    /** Lockpick alerts are on unless the player switched them off. */
    public synchronized boolean isLockpickAlertsEnabled(String name) {
        if (connection == null) return true;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT lockpick_alerts FROM player_settings WHERE name = ? COLLATE NOCASE")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                // A player with no row, or with the flag set, gets alerts.
                return !rs.next() || rs.getInt(1) != 0;
            }
        } catch (SQLException e) {
            logError("read lockpick alerts", e);
            return true;
        }
    }

    public synchronized boolean setLockpickAlerts(UUID uuid, String name, boolean enabled) {
        // Upserts on uuid: the name and alert flag are overwritten and an existing auto_lock
        // choice stays.
        return update("INSERT INTO player_settings (uuid, name, lockpick_alerts) VALUES (?, ?, ?) "
            + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, lockpick_alerts = excluded.lockpick_alerts",
            uuid.toString(), name, enabled ? 1 : 0);
    }

    /** The player's own auto-lock choice, or null when they made none. */
    public synchronized Boolean getAutoLockPreference(UUID uuid) {
        if (connection == null) return null;
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT auto_lock FROM player_settings WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                int value = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so wasNull is what separates "no choice" from
                // "off".
                return rs.wasNull() ? null : value != 0;
            }
        } catch (SQLException e) {
            logError("read auto-lock choice", e);
            return null;
        }
    }

    public synchronized boolean setAutoLockPreference(UUID uuid, String name, boolean enabled) {
        // COALESCE keeps the stored name when the caller passes null, as TalrorixPlugin does for
        // offline players; lockpick_alerts is left alone.
        return update("INSERT INTO player_settings (uuid, name, auto_lock) VALUES (?, ?, ?) "
            + "ON CONFLICT(uuid) DO UPDATE SET name = COALESCE(excluded.name, name), auto_lock = excluded.auto_lock",
            uuid.toString(), name, enabled ? 1 : 0);
    }

    // ---- Hopper owners ----

    public synchronized boolean setHopperOwner(Location location, UUID uuid) {
        return update("INSERT OR REPLACE INTO hopper_owners (world, x, y, z, uuid) VALUES (?, ?, ?, ?, ?)",
            location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ(), uuid.toString());
    }

    public synchronized boolean removeHopperOwner(Location location) {
        return update("DELETE FROM hopper_owners WHERE world = ? AND x = ? AND y = ? AND z = ?",
            location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** Who placed each hopper, by block location in loaded worlds. */
    public synchronized Map<Location, UUID> getHopperOwners() {
        Map<Location, UUID> owners = new HashMap<>();
        if (connection == null) return owners;
        // Both the statement and the result set are closed by this try.
        try (PreparedStatement ps = connection.prepareStatement("SELECT world, x, y, z, uuid FROM hopper_owners");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                World world = plugin.getServer().getWorld(rs.getString("world"));
                if (world != null) {
                    owners.put(new Location(world, rs.getInt("x"), rs.getInt("y"), rs.getInt("z")),
                        UUID.fromString(rs.getString("uuid")));
                }
            }
        } catch (SQLException e) {
            logError("list hopper owners", e);
        }
        return owners;
    }

    // ---- Helpers ----

    private synchronized boolean update(String sql, Object... params) {
        if (connection == null) return false;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logError("update", e);
            return false;
        }
    }

    /**
     * Fills four consecutive parameters from start: world name, then block x, y and z.
     */
    private void setLocation(PreparedStatement ps, int start, Location location) throws SQLException {
        ps.setString(start, location.getWorld().getName());
        ps.setInt(start + 1, location.getBlockX());
        ps.setInt(start + 2, location.getBlockY());
        ps.setInt(start + 3, location.getBlockZ());
    }

    private void logError(String action, SQLException e) {
        // Only the exception message is logged, without a stack trace.
        plugin.getLogger().log(Level.WARNING, "Database error (" + action + "): " + e.getMessage());
    }
}
