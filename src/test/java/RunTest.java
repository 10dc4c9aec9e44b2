/*
 * Holds '5' to make the fish rise while the distance and its x grow, then releases it and checks
 * that the fish sinks, dies on the seabed and keeps its distance at game over.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest extends GameTestSupport {

    @Test
    public void fishMovesRightSwimsUpWhileAKeyIsHeldSinksWithoutAndDiesOnTheSeabed() throws Exception {
        startRun();
        final ActorSprite fish = (ActorSprite) get("playerFish");

        canvas.keyPressed('5');
        waitUntil("the fish rising", 3000, () -> fish.getVelocityY() < 0);
        int x = fish.getRefPixelX();
        waitUntil("the score rising", 2000, () -> (Integer) get("distance") > 0 && fish.getRefPixelX() > x);
        canvas.keyReleased('5');
        waitUntil("the fish sinking", 2000, () -> fish.getVelocityY() > 0);
        waitUntil("the fish dead", 5000, () -> (Boolean) get("playerDead"));
        waitForGameOver();
        assertTrue((Integer) get("distance") > 0);
    }
}
