/*
 * Plays runs through the shared harness and checks the creatures: dragonfly catches and escapes,
 * jellyfish that appear on new seabed and stop on terrain, and a dragonfly's horizontal pace.
 * Sprites are read from the canvas by reflection and moved by hand, so each event happens on the
 * following tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreaturesTest extends GameTestSupport {

    @Test
    public void dragonflyCatchesDoubleUpTo2000AndAnEscapeResetsTheChain() throws Exception {
        startRun();
        // '5' is pressed and never released, which keeps the fish swimming up and off the seabed
        // for the whole test.
        canvas.keyPressed('5');
        ActorSprite fish = (ActorSprite) get("playerFish");
        ActorSprite dragonfly = (ActorSprite) get("dragonfly");
        // Bonus for each catch in a row: it doubles from 250 and stops at 2000, so the fifth catch
        // adds the same as the fourth.
        int[] values = {250, 500, 1000, 2000, 2000};
        for (int i = 0; i < values.length; i++) {
            int before = (Integer) get("bonusScore");
            // Puts the dragonfly's reference pixel over the fish; a catch shows as the dragonfly
            // being hidden.
            dragonfly.setRefPixelPosition(fish.getX() + 27, fish.getY() + 22);
            dragonfly.setVisible(true);
            waitUntil("a catch", 1000, () -> !dragonfly.isVisible());
            assertEquals(before + values[i], get("bonusScore"));
        }
        // 40 pixels left of the camera's x the dragonfly is off screen; its removal must reset the
        // next catch to 250 without harming the fish.
        dragonfly.setRefPixelPosition((Integer) get("cameraX") - 40, 0);
        dragonfly.setVisible(true);
        waitUntil("the escape", 1000, () -> !dragonfly.isVisible());
        assertEquals(250, get("pointsValue"));
        assertFalse((Boolean) get("playerDead"));
    }

    @Test
    public void newSeabedGetsJellyfishThatDriftUntilTerrainAndKillTheFish() throws Exception {
        startRun();
        canvas.keyPressed('5');
        // A floor at row 12 leaves room for a jellyfish in the next segment's first column.
        set("floorRow", 12);
        set("prevBottomType", 0);
        ActorSprite[] pool = (ActorSprite[]) get("jellyfish");
        waitUntil("a jellyfish", 4000, () -> pool[0].isVisible());
        ActorSprite jelly = pool[0];
        assertTrue(jelly.isMoving());
        // A new jellyfish sinks at 28 pixels a second.
        assertEquals(28, jelly.getVelocityY());

        // Below the fish's reach, just above the highest floor row.
        jelly.setPosition(jelly.getX(), 112);
        waitUntil("the jellyfish stopping", 4000, () -> !jelly.isMoving());
        int y = jelly.getY();
        assertTrue(y > 112);
        Thread.sleep(300);
        assertEquals(y, jelly.getY());
        assertFalse((Boolean) get("playerDead"));

        ActorSprite fish = (ActorSprite) get("playerFish");
        jelly.setPosition(fish.getX(), fish.getY());
        waitUntil("the fish dying", 1000, () -> (Boolean) get("playerDead"));
    }

    @Test
    public void aDragonflyLevelWithTheFishKeepsItsPaceForSeconds() throws Exception {
        startRun();
        ActorSprite fish = (ActorSprite) get("playerFish");
        ActorSprite dragonfly = (ActorSprite) get("dragonfly");
        // Above the sinking fish, so it is not caught.
        dragonfly.setRefPixelPosition(fish.getRefPixelX(), fish.getRefPixelY() - 60);
        dragonfly.setVisible(true);
        Thread.sleep(500);
        assertEquals(85, dragonfly.getVelocityX());
        assertFalse((Boolean) get("playerDead"));
    }
}
