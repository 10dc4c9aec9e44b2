import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that moves itself by velocity. Velocities are pixels a second, the acceleration and the
 * impulse pixels a second squared; they are kept in SubmarineCanvas's fixed point. The position is
 * the Sprite's own, so the canvas may also move the sprite directly.
 */
public class ActorSprite extends Sprite {

    private int velocityX;
    private int velocityY;
    private int accelerationY;
    private int impulseY;
    /**
     * 0 means no limit.
     */
    private int maxVelocity;
    private boolean moving = true;

    public ActorSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
    }

    public void setVelocityX(int velocity) {
        velocityX = SubmarineCanvas.toFixed(velocity);
    }

    public void setVelocityY(int velocity) {
        velocityY = SubmarineCanvas.toFixed(velocity);
    }

    public int getVelocityX() {
        return SubmarineCanvas.fromFixed(velocityX);
    }

    public int getVelocityY() {
        return SubmarineCanvas.fromFixed(velocityY);
    }

    public void setAccelerationY(int acceleration) {
        accelerationY = SubmarineCanvas.toFixed(acceleration);
    }

    /**
     * Adds a push that acts over the next update only, like an acceleration used once.
     */
    public void applyImpulseY(int impulse) {
        impulseY += SubmarineCanvas.toFixed(impulse);
    }

    public void setMaxVelocity(int velocity) {
        maxVelocity = SubmarineCanvas.toFixed(velocity);
    }

    public boolean isMoving() {
        return moving;
    }

    public void setMoving(boolean pMoving) {
        moving = pMoving;
    }

    /**
     * Advances a moving sprite by one tick, delta being the tick in seconds as fixed point.
     */
    public void update(int delta) {
        if (!moving) {
            return;
        }
        velocityY += SubmarineCanvas.fixedMultiply(accelerationY + impulseY, delta);
        impulseY = 0;
        if (maxVelocity > 0) {
            velocityX = Math.max(-maxVelocity, Math.min(maxVelocity, velocityX));
            velocityY = Math.max(-maxVelocity, Math.min(maxVelocity, velocityY));
        }
        move(SubmarineCanvas.fromFixed(SubmarineCanvas.fixedMultiply(velocityX, delta)),
                SubmarineCanvas.fromFixed(SubmarineCanvas.fixedMultiply(velocityY, delta)));
    }
}
