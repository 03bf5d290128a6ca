/** Stand-in for Minecraft's Blocks (the game is not available here): the block kinds of the stand-in's world. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public enum Blocks {
    AIR, STONE, WATER, LAVA;

    private final BlockState state = new BlockState(this);

    public BlockState defaultBlockState() {
        return state;
    }
}
