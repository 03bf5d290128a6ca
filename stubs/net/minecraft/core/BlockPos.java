/** Stand-in for Minecraft's BlockPos (the game is not available here). */
package net.minecraft.core;

import net.minecraft.util.Mth;

public record BlockPos(int x, int y, int z) {
    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return new BlockPos(x, y + n, z);
    }

    public BlockPos below() {
        return above(-1);
    }

    public BlockPos below(int n) {
        return above(-n);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int n) {
        // Y never moves, since this Direction lacks up and down; Minecraft also steps along Y.
        return new BlockPos(x + direction.stepX * n, y, z + direction.stepZ * n);
    }
}
