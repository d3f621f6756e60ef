package fi.evlanor.tiko.libgdx.mooncargo;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * The game itself: holds what the screens share and opens the MenuScreen at start.
 * @see MenuScreen
 */
public class GameClass extends Game {

    /* Shared by the screens */
    public SpriteBatch batch;
    private Preferences prefs;

    /**
     * Creates the shared SpriteBatch and Preferences and shows the MenuScreen.
     */
    @Override
    public void create() {
        batch = new SpriteBatch();
        // Game.setScreen calls show() on the screen at once, so the batch and the preferences must
        // exist before the MenuScreen is set.
        prefs = Gdx.app.getPreferences("MoonCargo");
        setScreen(new MenuScreen(this));
    }

    /**
     * Hides the current screen and disposes of the SpriteBatch.
     */
    @Override
    public void dispose() {
        // Game.dispose only hides the current screen and does not dispose it; the batch goes
        // after, so hide() can still use it.
        super.dispose();
        batch.dispose();
    }

    /**
     * Returns the Preferences holding the high score list (name0..name7, score0..score7).
     * @return The game's Preferences.
     */
    public Preferences getPrefs() { return prefs; }
}
