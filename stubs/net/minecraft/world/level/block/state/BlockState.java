/** Stand-in for Minecraft's BlockState (the game is not available here). */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Blocks;

public record BlockState(Blocks block) {
    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean isSolid() {
        return block == Blocks.STONE;
    }
}
