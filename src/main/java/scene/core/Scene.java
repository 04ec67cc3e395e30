package scene.core;

import graphics.render.Renderer;

/** The game's screen as the loaders see it: redraw shows one loading frame while they block. */
public final class Scene {
    public Renderer renderer;

    public Scene(Renderer renderer) {
        this.renderer = renderer;
    }

    public void redraw() {
        // Draws and swaps buffers directly, so call it only on the GL thread.
        this.renderer.drawLoadingFrame();
    }
}
