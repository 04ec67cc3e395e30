package app.behavior;

/**
 * Base for projectile behaviours: an off-screen margin and a power level.
 */
public class AbstractBehavior extends BaseBehavior {
    /**
     * Margins in pixels past the screen edge before a projectile is removed.
     */
    public int rangeX;
    public int rangeY;
    /**
     * Scales splash size and is passed to chanceOf for catch odds.
     */
    public int power;

    @Override
    public void tick() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void kill() {
        sprite.removed = true;
    }
}
