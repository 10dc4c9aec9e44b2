import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest extends GameTestSupport {

    @Test
    public void fishMovesRightSwimsUpWhileAKeyIsHeldSinksWithoutAndDiesOnTheSeabed() throws Exception {
        toMainMenu();
        press(SELECT);
        waitForState(SubmarineCanvas.STATA_RUNNING, 1000);
        final ActorSprite fish = (ActorSprite) get("playerFish");

        canvas.keyPressed('5');
        waitUntil("the fish rising", 3000, () -> fish.getVelocityY() < 0);
        int x = fish.getRefPixelX();
        waitUntil("the score rising", 2000, () -> (Integer) get("distance") > 0 && fish.getRefPixelX() > x);
        canvas.keyReleased('5');
        waitUntil("the fish sinking", 2000, () -> fish.getVelocityY() > 0);
        waitUntil("the fish dead", 5000, () -> (Boolean) get("playerDead"));
        waitUntil("the game over text", 5000, () -> (Boolean) get("gameOver"));
        assertTrue((Integer) get("distance") > 0);
    }
}
