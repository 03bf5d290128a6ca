package de.eltaza.immortalsnail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

class ImmortalSnailCommandTest {

    // The 3D distances that /immortalsnail distance printed, in order.
    static double[] distances(String out) {
        Matcher m = Pattern.compile("distance from you: ([0-9.]+) blocks").matcher(out);
        return m.results().mapToDouble(r -> Double.parseDouble(r.group(1))).toArray();
    }

    @Test
    void spawnCountsDownThenSummonsTheSnail() {
        String out = Main.run("join Steve op", "Steve tp 5.5 70 5.5", "Steve /immortalsnail spawn", "Steve /immortalsnail spawn",
                "/immortalsnail spawn", "tick 100", "render", "Steve /immortalsnail spawn", "hello");

        assertTrue(out.contains("[Steve] A summon is already in progress.\n"
                + "[Steve actionbar] Immortal Snail in 5s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 4s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 3s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 2s — RUN!\n"
                + "[Steve actionbar] Immortal Snail in 1s — RUN!\n"
                + "[Steve] The Immortal Snail has been summoned. Run. Summoner: Steve\n"), out);
        assertTrue(out.contains("[render] Immortal Snail at 5.50 64.00 5.50:"), out);
        assertTrue(out.contains("[Steve] The Immortal Snail already exists."), out);
        assertFalse(out.contains("[console]"), out);
        assertTrue(out.endsWith("Can't read the line: hello\n"), out);
    }

    @Test
    void aSummonIsDroppedWhenTheSummonerLeavesOrDiesFirst() {
        String left = Main.run("join Steve op", "join Alex op", "Steve /immortalsnail spawn", "tick 20", "Steve leave", "tick 100",
                "Alex /immortalsnail distance");
        String died = Main.run("join Steve op", "Steve /immortalsnail spawn", "summon immortal_snail:immortal_snail 0.5 64 0.5",
                "Steve attack", "tick 100", "Steve respawn", "Steve /immortalsnail distance");

        assertFalse(left.contains("summoned"), left);
        assertTrue(left.endsWith("[Alex] There is no Immortal Snail in the world right now.\n"), left);
        assertFalse(died.contains("summoned"), died);
        assertTrue(died.endsWith("[Steve] There is no Immortal Snail in the world right now.\n"), died);
    }

    @Test
    void speedScalesTheSnailsMovementAndRefusesBadScales() {
        String out = Main.run("join Steve op", "Steve /immortalsnail spawn", "Steve tp 60.5 64 0.5", "tick 100",
                "Steve /immortalsnail distance", "tick 20", "Steve /immortalsnail distance", "Steve /immortalsnail speed 2.5",
                "tick 20", "Steve /immortalsnail distance",
                "Steve /immortalsnail speed 20", "Steve /immortalsnail speed 0.01", "Steve /immortalsnail speed fast", "Steve /immortalsnail speed");

        double[] d = distances(out);
        assertTrue(out.contains("[Steve] Immortal Snail speed scale set to 2.5x."), out);
        // 0.18 x scale blocks a tick, times the navigation's speed modifier (0.6 at 1x, 1.25 at 2.5x).
        assertEquals(20 * 0.18 * 0.6, d[0] - d[1], 0.15, out);
        assertEquals(20 * 0.18 * 2.5 * 1.25, d[1] - d[2], 0.15, out);
        assertTrue(out.endsWith("[Steve] Double must not be more than 10.0, found 20.0\n"
                + "[Steve] Double must not be less than 0.05, found 0.01\n"
                + "[Steve] Expected double\n"
                + "[Steve] Unknown or incomplete command\n"), out);
    }

    @Test
    void statsTellsThePlayersCreditedBlocks() {
        String out = Main.run("join Steve op", "Steve /immortalsnail stats", "/immortalsnail stats");

        assertEquals("[Steve] Immortal Snail blocks broken (credited to you; nearest in-dimension at break time): 0\n", out);
    }

    @Test
    void distanceAnswersPerDimensionAndOnlyToPlayers() {
        String out = Main.run("join Steve op", "Steve /immortalsnail distance", "Steve /immortalsnail spawn", "tick 100",
                "Steve tp 3.5 68 4.5", "Steve /immortalsnail distance", "Steve tp 3.5 68 4.5 the_nether", "Steve /immortalsnail distance",
                "/immortalsnail distance");

        assertEquals("[Steve] There is no Immortal Snail in the world right now.", out.lines().findFirst().orElseThrow());
        assertTrue(out.contains("[Steve] Immortal Snail — distance from you: 6.4 blocks (3D), horizontal 5.0 blocks.\n"
                + "[Steve] The Immortal Snail is in a different dimension (minecraft:overworld) — block distance does not apply here.\n"
                + "[console] This command can only be used by a player.\n"), out);
    }

    @Test
    void onlyGameMastersHaveTheCommand() {
        String out = Main.run("join Steve op", "join Alex", "Alex /immortalsnail spawn", "Alex /immortalsnail speed 2", "Alex /immortalsnail stats",
                "Alex /immortalsnail distance", "Steve /immortalsnail speed 2");

        assertEquals("[Alex] Unknown or incomplete command\n".repeat(4) + "[Steve] Immortal Snail speed scale set to 2.0x.\n", out);
    }
}
