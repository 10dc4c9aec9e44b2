/*
 * Drives ActorSprite and SpriteAnimator directly, without timer ticks, using a 75 ms step and a
 * one-second step in the canvas's fixed point.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class MotionTest extends GameTestSupport {

    private static final int TICK = 614; // 75 ms in the canvas's fixed point
    private static final int SECOND = SubmarineCanvas.toFixed(1);

    @Test
    public void aPushActsOverOneTickWithinTheSpeedLimitAndAStoppedSpriteStaysPut() {
        ActorSprite fish = new ActorSprite(Image.createImage(110, 88), 55, 44);
        // -1300 over 75 ms adds about -97.4 pixels a second, read back as -97; moving -97.4 ×
        // 0.075 ≈ -7.3 pixels leaves y at -7.
        fish.applyImpulseY(-1300);
        fish.update(TICK);
        assertEquals(-97, fish.getVelocityY());
        assertEquals(-7, fish.getY());
        fish.update(TICK);
        assertEquals("the push is used once", -97, fish.getVelocityY());

        fish.setMaxVelocity(120);
        fish.setAccelerationY(300);
        fish.setVelocityY(110);
        fish.setVelocityX(-200);
        // 110 + 300 × 0.075 = 132.5 is clamped to 120, and -200 to -120 even though no
        // acceleration acts on x.
        fish.update(TICK);
        assertEquals(120, fish.getVelocityY());
        assertEquals(-120, fish.getVelocityX());

        fish.setPosition(10, 20);
        fish.setMoving(false);
        fish.update(TICK);
        assertEquals(10, fish.getX());
        assertEquals(20, fish.getY());
        assertEquals(120, fish.getVelocityY());
    }

    @Test
    public void anAnimatorLoopsOrPlaysOnceAndHoldsAndOnlyAdvancesWhileStarted() {
        Image image = Image.createImage(64, 64);
        Sprite sprite = new Sprite(image, 16, 16);
        // A 64×64 image cut into 16×16 frames has 16, and speed 10 with a one-second delta moves
        // one frame per update.
        SpriteAnimator loop = new SpriteAnimator(sprite, null, 1, 10);
        loop.update(SECOND);
        assertEquals("not started", 0, sprite.getFrame());
        loop.start();
        for (int i = 0; i < 15; i++) {
            loop.update(SECOND);
        }
        assertEquals(15, sprite.getFrame());
        // Mode 1 wraps from the last frame, 15, back to 0.
        loop.update(SECOND);
        assertEquals(0, sprite.getFrame());
        loop.setSpeed(20);
        // Speed 20 moves two frames in one update.
        loop.update(SECOND);
        assertEquals(2, sprite.getFrame());
        loop.stop();
        loop.update(SECOND);
        assertEquals(2, sprite.getFrame());

        SpriteAnimator once = new SpriteAnimator(sprite, new int[]{8, 9, 10, 11}, 0, 10);
        once.start();
        assertEquals(8, sprite.getFrame());
        // Five steps pass the fourth entry; mode 0 holds on it, frame 11.
        for (int i = 0; i < 5; i++) {
            once.update(SECOND);
        }
        assertEquals(11, sprite.getFrame());
    }
}
