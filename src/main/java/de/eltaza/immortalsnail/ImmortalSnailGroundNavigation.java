package de.eltaza.immortalsnail;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;

/**
 * Ground pathfinding that also allows cutting corners past lava, water and water borders.
 */
final class ImmortalSnailGroundNavigation extends GroundPathNavigation {

    ImmortalSnailGroundNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /**
     * Lava, water and water-border nodes also count as corners the path may cut, on top of what
     * the base navigation already allows.
     */
    @Override
    public boolean canCutCorner(PathType type) {
        return type == PathType.LAVA || type == PathType.WATER || type == PathType.WATER_BORDER
                || super.canCutCorner(type);
    }
}
