import javax.microedition.lcdui.game.Sprite;

/**
 * Steps a sprite through its frames while started. Speed is in tenths of a frame a second, so 20
 * shows two frames a second. Mode 1 repeats the frames; mode 0 plays them once and holds the last.
 */
public class SpriteAnimator {

    private Sprite sprite;
    /**
     * Frame indices to show; null means the sprite's own frame sequence.
     */
    private int[] frames;
    private int mode;
    private int speed;
    private boolean started;
    private int index;
    /**
     * Progress towards the next frame, in tenths of a frame as fixed point.
     */
    private int elapsed;

    public SpriteAnimator(Sprite pSprite, int[] pFrames, int pMode, int pSpeed) {
        sprite = pSprite;
        frames = pFrames;
        mode = pMode;
        speed = pSpeed;
    }

    /**
     * Starts again from the first frame.
     */
    public void start() {
        started = true;
        index = 0;
        elapsed = 0;
        showFrame();
    }

    public void stop() {
        started = false;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int pSpeed) {
        speed = pSpeed;
    }

    /**
     * Advances a started animation by one tick, delta being the tick in seconds as fixed point.
     */
    public void update(int delta) {
        if (!started) {
            return;
        }
        elapsed += SubmarineCanvas.fixedMultiply(SubmarineCanvas.toFixed(speed), delta);
        int count = frames == null ? sprite.getFrameSequenceLength() : frames.length;
        while (elapsed >= SubmarineCanvas.toFixed(10)) {
            elapsed -= SubmarineCanvas.toFixed(10);
            if (index < count - 1) {
                index++;
            } else if (mode == 1) {
                index = 0;
            }
        }
        showFrame();
    }

    private void showFrame() {
        sprite.setFrame(frames == null ? index : frames[index]);
    }
}
