package de.eltaza.immortalsnail.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ImmortalSnailRendererTest {

    @Test
    void rendersTheWalkAnimationWhileTheSnailMovesAndNoneWhileItStandsStill() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 20.5 64 0.5", "tick 110", "render",
                "Steve tp 0.5 64 0.5 the_nether", "tick 400", "render");

        String drawn = ": model immortal_snail:immortal_snail, texture immortal_snail:textures/entity/immortal_snail.png, "
                + "animations immortal_snail:immortal_snail, playing ";
        assertTrue(out.contains(drawn + "walk\n"), out);
        assertTrue(out.endsWith(drawn + "none\n"), out);
    }
}
