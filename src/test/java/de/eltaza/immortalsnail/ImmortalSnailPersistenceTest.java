package de.eltaza.immortalsnail;

import static de.eltaza.immortalsnail.ImmortalSnailCommandTest.distances;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ImmortalSnailPersistenceTest {

    @Test
    void theSnailItsSpeedAndTheGriefStatsSurviveARestart() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 80.5 64 0.5", "fill 10 64 -5 10 67 5 stone",
                "Steve /immortalsnail speed 2.5", "tick 200", "Steve /immortalsnail distance", "restart",
                "Steve /immortalsnail distance", "Steve /immortalsnail spawn", "Steve /immortalsnail stats", "tick 10", "Steve /immortalsnail distance");

        double[] d = distances(out);
        // Back where its pose was last recorded (every 40 ticks).
        assertTrue(d[1] >= d[0] && d[1] - d[0] < 40 * 0.18 * 2.5 * 1.25, out);
        assertEquals(10 * 0.18 * 2.5 * 1.25, d[1] - d[2], 0.15, out);
        assertTrue(out.contains("[Steve] The Immortal Snail already exists.\n"
                + "[Steve] Immortal Snail blocks broken (credited to you; nearest in-dimension at break time): 2\n"), out);
    }

    @Test
    void keepsThe81ChunksAroundItForcedAsItMovesAndAfterARestart() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 30.5 64 0.5", "tick 100", "forceload",
                "Steve /immortalsnail speed 10", "tick 50", "forceload", "restart", "forceload");

        assertTrue(out.contains("minecraft:overworld: 81 forced chunks, x -4..4, z -4..4\n"), out);
        assertTrue(out.endsWith("minecraft:overworld: 81 forced chunks, x -3..5, z -4..4\nminecraft:the_nether: 0 forced chunks\n"
                .repeat(2)), out);
    }

    @Test
    void removesAnySecondSnail() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 0.5 64 0.5 the_nether", "tick 100",
                "summon immortal_snail:immortal_snail 5.5 64 5.5", "render", "tick 1", "render");

        assertEquals(3, out.split("\\[render]", -1).length - 1, out);
        assertTrue(out.endsWith("[render] Immortal Snail at 0.50 64.00 0.50: model immortal_snail:immortal_snail, "
                + "texture immortal_snail:textures/entity/immortal_snail.png, animations immortal_snail:immortal_snail, playing none\n"), out);
    }
}
