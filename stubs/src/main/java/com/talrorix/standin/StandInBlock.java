// Stand-in for a Paper server's blocks and block states (org.bukkit.block.Block, BlockState, Container, Chest,
// Hopper): a block reads its world live; a state keeps the type it had when taken, and a container state's
// inventory is the block's live one.
package com.talrorix.standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.Hopper;
import org.bukkit.inventory.Inventory;

/**
 * Paper's block states are cut down to four here, chosen by the block's type when getState is
 * called: chest, hopper, any other container and a plain state. Any other container gets a state
 * that implements only Container, whereas Paper gives such a type its own state interface, such as
 * Barrel.
 */
public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public BlockState getState() {
        Material type = getType();
        if (StandInWorld.isChest(type)) {
            return new ChestState(this, type);
        }
        if (type == Material.HOPPER) {
            return new HopperState(this, type);
        }
        if (StandInWorld.containerSize(type) > 0) {
            return new ContainerState(this, type);
        }
        return new State(this, type);
    }

    public static class State implements BlockState {
        final StandInBlock block;
        private final Material type;

        State(StandInBlock block, Material type) {
            this.block = block;
            this.type = type;
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }
    }

    public static class ContainerState extends State implements Container {
        ContainerState(StandInBlock block, Material type) {
            super(block, type);
        }

        @Override
        public Inventory getInventory() {
            return block.world.containerInventory(block);
        }
    }

    public static class ChestState extends ContainerState implements Chest {
        ChestState(StandInBlock block, Material type) {
            super(block, type);
        }
    }

    public static class HopperState extends ContainerState implements Hopper {
        HopperState(StandInBlock block, Material type) {
            super(block, type);
        }
    }

    /** A hopper state at a block that is no hopper, with an inventory of its own (for a one-off move). */
    public static class DetachedHopper extends HopperState {
        private final StandInInventory inventory = new StandInInventory(5, () -> this, StandInWorld.title(Material.HOPPER));

        public DetachedHopper(StandInBlock block) {
            super(block, Material.HOPPER);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
