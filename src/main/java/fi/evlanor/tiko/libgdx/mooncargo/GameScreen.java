package fi.evlanor.tiko.libgdx.mooncargo;

import aurelienribon.bodyeditor.BodyEditorLoader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapRenderer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * The main screen which displays the Box2D physics and implements the game mechanics.
 * Contains code for processing player input that is independent of Player.class.
 * @see Player
 */
public class GameScreen extends ScreenAdapter {

    /* Constants */
    public static final int WORLD_HEIGHT = 96;
    public static final int WORLD_WIDTH = 160;
    public static final int CAMERA_SIZE = 25;

    /**
     * Static so Player.repair() can lower it during repairs; the constructor resets it to 0 for
     * each new game.
     */
    public static int score;

    /* Class variables */
    private GameClass game;
    private float width, height;

    private ShapeRenderer shapeRenderer;
    private OrthographicCamera camera;
    private OrthographicCamera camera2;
    private Viewport viewport;

    private TiledMap map;
    private TiledMapRenderer mapRenderer;
    private World world;
    private NameInput listener;
    private BitmapFont uiFont;
    private Music gameMusic;

    private Player player;
    private Sprite playerSprite;
    private Body bgBody;
    private Body[] platformBodies;

    private boolean randomPlatform;
    private int nextPlatform;
    private float stateTime;

    /**
     * Constructor for GameScreen which initializes all the necessary variables.
     * @param game Instance of GameClass.
     */
    public GameScreen(GameClass game) {
        this.game = game;

        /* Creating and setting up physics world */
        width = Gdx.graphics.getWidth();
        height = Gdx.graphics.getHeight();
        shapeRenderer = new ShapeRenderer();
        // The camera spans 25 world units across, and its height keeps the window's aspect ratio:
        // a window of 800x480 gives 25 by 15 units.
        camera = new OrthographicCamera(CAMERA_SIZE, (height / width) * CAMERA_SIZE);
        camera.setToOrtho(false);
        // The second camera works in pixels for the UI. resize() resets it to the window size, so
        // text and bars keep pixel coordinates.
        camera2 = new OrthographicCamera(800, 480);
        camera2.setToOrtho(false);
        viewport = new StretchViewport(CAMERA_SIZE, (height / width) * CAMERA_SIZE, camera);
        map = new TmxMapLoader().load("data/level.tmx");
        // Map pixels are scaled by 1/20 to world units, the same factor loadPlatforms uses for
        // platform positions.
        mapRenderer = new OrthogonalTiledMapRenderer(map, 1 / 20f);
        world = new World(new Vector2(0, -3.27f), true);

        /* Loading physics objects */
        loadShuttle();
        loadBG();
        loadPlatforms();

        /* User interface */
        listener = new NameInput();
        uiFont = new BitmapFont(Gdx.files.internal("data/menufont.fnt"));

        /* Audio */
        gameMusic = Gdx.audio.newMusic(Gdx.files.internal("audio/gamemusic.mp3"));
        gameMusic.setLooping(true);
        gameMusic.setVolume(0.5f);

        score = 0;
        randomPlatform = false;
        // Deliveries start at platform 2; see setNextPlatform().
        nextPlatform = 2;
        stateTime = 0;
    }

    /**
     * Renders the contents on the screen.
     * Handles player input and updates all Box2D objects.
     * After the player crashes, awaits for further input.
     * @param delta The time between the current and last frame in seconds.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glClearColor(0, 0, 0, 1);

        if (player.isAlive()) {
            player.movePlayer();
        } else {
            endGame();
        }

        if (player.isRepairing()) {
            player.repair();
        }

        /* Camera */
        camera.update();
        game.batch.setProjectionMatrix(camera.combined);

        mapRenderer.setView(camera);
        moveCamera();

        /* Rendering game objects */
        drawWorld();

        /* Camera2 */
        camera2.update();
        game.batch.setProjectionMatrix(camera2.combined);
        shapeRenderer.setProjectionMatrix(camera2.combined);

        /* Rendering UI */
        drawUI();

        /* Update physics world */
        if (player.isAlive()) { // Cancels physics after crash
            // Stepping only while alive freezes every body where it was at the crash, so the
            // explosion plays in place.
            world.step(Gdx.graphics.getDeltaTime(), 6, 2);
        }
    }

    /**
     * Starts the music when the screen is shown.
     * @see #hide()
     */
    @Override
    public void show() {
        gameMusic.play();
    }

    /**
     * When the other screen is shown, turns off music.
     */
    @Override
    public void hide() {
        gameMusic.stop();
    }

    /**
     * Resizes window with the given size.
     * @param width The new width in pixels.
     * @param height The new height in pixels.
     */
    @Override
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        viewport.update(width, height);
        camera2.setToOrtho(false, width, height);
    }

    /**
     * Disposes of the class variables when the screen is no longer used.
     */
    @Override
    public void dispose() {
        player.dispose();
        map.dispose();
        uiFont.dispose();
        gameMusic.dispose();
        world.dispose();
        shapeRenderer.dispose();
        ((OrthogonalTiledMapRenderer) mapRenderer).dispose();
    }

    /* Getters */
    public World getWorld() { return world; }
    public int getNextPlatform() { return nextPlatform; }

    /**
     * Checks if the given score is higher than the 8th place in the high score list.
     * @param score The value to be compared with the high score list.
     * @return If lower than the 8th place, returns false, otherwise returns true.
     */
    public boolean isHighScore(int score) {
        Preferences prefs = game.getPrefs();

        // Only slot 7 is compared. With fewer than eight saved scores, the default 0 lets any
        // positive score qualify, and a score of 0 never does.
        return score > prefs.getInteger("score7", 0);
    }

    /**
     * Adds the new high score to the high score list and removes the 8th place if necessary.
     * @param name The name of the player, max 8 characters.
     * @param score The achieved score in the game.
     * @see #isHighScore(int)
     */
    public void newHighScore(String name, int score) {
        Preferences prefs = game.getPrefs();

        // Walking from the last slot upward, each slot holding a lower score moves down one and
        // the new entry takes its place, so the entry bubbles up to its rank. Example: with 900,
        // 800, 700, ... saved, a new 850 ends in slot 1 and 800 moves to slot 2. The former slot 7
        // lands in slot 8, which isHighScore never reads.
        for (int i = 7; i >= 0; i--) {
            int pastScore = prefs.getInteger("score" + i);

            if (score > pastScore) {
                prefs.putString("name" + (i + 1), prefs.getString("name" + i));
                prefs.putInteger("score" + (i + 1), prefs.getInteger("score" + i));
                prefs.putString("name" + i, name);
                prefs.putInteger("score" + i, score);
            }
        }
        prefs.flush();
    }

    /**
     * Changes the next platform when collision with the previous alerts this function.
     */
    public void setNextPlatform() {
        // Targets go in order from 2 through 8. Once 8 has been set as the target, every later
        // target is drawn at random.
        if (!randomPlatform) {
            nextPlatform++;
            if (nextPlatform == 8) {
                randomPlatform = true;
            }
        } else {
            // Math.random() stays below 1, so the cast yields 1 to 8 inclusive, matching the user
            // data names platform1 to platform8.
            nextPlatform = (int)(1 + Math.random() * 8);
        }
        score += 1000;
    }

    /**
     * Renders the physics objects to the world.
     */
    private void drawWorld() {
        mapRenderer.render();
        game.batch.begin();
        if (player.isAlive()) {
            playerSprite.draw(game.batch);
        } else {
            // stateTime only advances after the crash, so the explosion starts at its first frame.
            stateTime += Gdx.graphics.getDeltaTime();
            playerSprite.setRegion(player.getAnimation().getKeyFrame(stateTime));
            playerSprite.draw(game.batch);
        }
        game.batch.end();
    }

    /**
     * Renders the UI onto the screen.
     */
    private void drawUI() {
        game.batch.begin();
        uiFont.draw(game.batch, "GO TO", width - 140, height - 5);
        uiFont.draw(game.batch, "" + nextPlatform, width - 38, height - 45);
        uiFont.draw(game.batch, "" + score, 5, height - 40);
        if (!player.isAlive()) {
            uiFont.draw(game.batch, "GAME OVER", width / 2 - 128, height / 2 + 32);
        }
        game.batch.end();

        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(1.0f, 0.0f, 0.0f, 1.0f);
        shapeRenderer.rect(5, height - 35, 200, 30);
        shapeRenderer.setColor(0.0f, 1.0f, 0.0f, 1.0f);
        // Health runs from 0 to 100, so the green bar spans 0 to 200 pixels over the 200-pixel red
        // background; health 40 gives 80 pixels.
        shapeRenderer.rect(5, height - 35, player.getHealth() * 2, 30);
        shapeRenderer.end();
    }

    /**
     * Moves the camera to follow the shuttle.
     */
    private void moveCamera() {
        // The position set here is applied by camera.update() at the start of the next frame.
        camera.position.set(player.getBody().getPosition().x, player.getBody().getPosition().y, 0);
    }

    /**
     * Loads the shuttle into the world as a dynamic body.
     */
    private void loadShuttle() {
        BodyEditorLoader shuttleLoader = new BodyEditorLoader(Gdx.files.internal("data/shuttle.json"));
        FixtureDef shuttleFixDef = new FixtureDef();
        shuttleFixDef.density = 1;
        shuttleFixDef.friction = 0.5f;
        shuttleFixDef.restitution = 0.3f;
        player = new Player(this);
        playerSprite = player.getSprite();
        // The attachFixture scale of 1.6 sets the width of the shuttle shape in world units.
        shuttleLoader.attachFixture(player.getBody(), "Shuttle", shuttleFixDef, 1.6f);
    }

    /**
     * Loads the background into the world as a static body.
     */
    private void loadBG() {
        BodyEditorLoader bgLoader = new BodyEditorLoader(Gdx.files.internal("data/level.json"));
        BodyDef bgDef = new BodyDef();
        bgDef.type = BodyDef.BodyType.StaticBody;
        bgDef.position.set(0, 0);
        bgBody = world.createBody(bgDef);
        // Every body's user data is a String, because Player.beginContact casts it and searches it
        // for "platform".
        bgBody.setUserData("bg");
        FixtureDef bgFixDef = new FixtureDef();
        bgFixDef.density = 1;
        bgFixDef.friction = 0.75f;
        // The scale here is 16 * 20 = 320.
        bgLoader.attachFixture(bgBody, "Moon", bgFixDef, 16f * 20);
    }

    /**
     * Loads the platforms into the world as static bodies.
     */
    private void loadPlatforms() {
        Vector2[] pos = new Vector2[8];
        BodyEditorLoader platformLoader = new BodyEditorLoader(Gdx.files.internal("data/platform.json"));
        BodyDef[] platformDefs = new BodyDef[8];
        platformBodies = new Body[8];

        // Positions are in map pixels, and dividing by 20 converts them to world units: 1101 / 20
        // = 55.05.
        pos[0] = new Vector2(1101, 1829);
        pos[1] = new Vector2(2315, 2008);
        pos[2] = new Vector2(3633, 2403);
        pos[3] = new Vector2(2141, 1172);
        pos[4] = new Vector2(3294, 3041);
        pos[5] = new Vector2(5121, 1829);
        pos[6] = new Vector2(5131, 788);
        pos[7] = new Vector2(1420, 709);

        for (int i = 0; i < 8; i++) {
            platformDefs[i] = new BodyDef();
            platformDefs[i].type = BodyDef.BodyType.StaticBody;
            platformDefs[i].position.set(pos[i].x / 20f, pos[i].y / 20f);
        }

        FixtureDef platformFixDef = new FixtureDef();
        platformFixDef.density = 1;
        platformFixDef.friction = 0.75f;

        for (int i = 0; i < 8; i++) {
            platformBodies[i] = world.createBody(platformDefs[i]);
            // Names are 1-based, "platform1" to "platform8", matching the numbers that
            // getNextPlatform and the UI show.
            platformBodies[i].setUserData("platform" + (i + 1));
            platformLoader.attachFixture(platformBodies[i], "Platform", platformFixDef, 11f);
        }
    }

    /**
     * Ends the game by switching the MenuScreen.
     * Optionally prompts for a name if the player has achieved high score.
     */
    private void endGame() {
        // Waits for Enter or a touch before leaving. A high score opens a name dialog instead of
        // switching right away.
        if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER) || Gdx.input.justTouched()) {
            if (isHighScore(score)) {
                Gdx.input.getTextInput(listener, "High Score!", "Your name (MAX 8 chars)", "");
            } else {
                game.setScreen(new MenuScreen(game));
            }
        }
    }

    /**
     * Listens for name input after game over when the user has achieved a high score.
     * Inputs the name and score to the high score list and switches back to the MenuScreen.
     */
    private class NameInput implements Input.TextInputListener {

        /* Name inputted */
        @Override
        public void input(String text) {
            String name = text;

            // Names longer than 8 characters are cut to their first 8.
            if (text.length() > 8) {
                name = text.subSequence(0, 8).toString();
            }
            newHighScore(name, score);

            game.setScreen(new MenuScreen(game));
        }

        /* Input canceled */
        @Override
        public void canceled() {
            // Cancelling still records the score, under an empty name.
            newHighScore("", score);

            game.setScreen(new MenuScreen(game));
        }
    }
}
