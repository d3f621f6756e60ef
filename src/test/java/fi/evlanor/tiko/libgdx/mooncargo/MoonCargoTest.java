/*
 * Drives the game headless through its screens and real Box2D world, checking menu flow, thrust,
 * landing, damage, repair, crash, scoring, high score storage and resizing. setUp builds a fresh
 * GameClass for each test on a mocked GL whose shaders report compiled and linked, an 800x480
 * window reporting a 1/60 s delta, mocked input and mock Music recorded by file name. Time moves
 * only through frames, which calls render, and input is steered by stubbing Gdx.input before those
 * frames. The Preferences are copied and cleared before each test and written back after it, so
 * stored high scores outlive the run.
 */
package fi.evlanor.tiko.libgdx.mooncargo;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Runs MoonCargo headless: GameClass, its screens, the real Box2D world and the real Preferences,
 * with GL, the window size, input and audio mocked.
 */
class MoonCargoTest {

    /* Screen x of the menu buttons' centres; all sit at screen y 240 */
    private static final int START = 250, HELP = 400, SCORES = 550;

    /**
     * Maps each loaded file name to its latest mock Music, so a test can verify play or stop on
     * one sound; loading the same file again replaces the entry.
     */
    private final Map<String, Music> music = new HashMap<>();
    /**
     * Copy of the stored entries taken in setUp and written back by restorePrefs.
     */
    private Map<String, ?> savedPrefs;
    private GameClass game;

    @BeforeAll
    static void boot() {
        // The headless backend supplies Gdx.app and Gdx.files once for all tests; setUp replaces
        // GL, graphics, input and audio with fresh mocks each time.
        new HeadlessApplication(new ApplicationAdapter() {});
    }

    @BeforeEach
    void setUp() {
        GL20 gl = mock(GL20.class);
        // A handle of 0 counts as failure, so shader and program creation must return nonzero for
        // the SpriteBatch's default shader to build.
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // The status query writes into the IntBuffer given as third argument; putting 1 at index 0
        // reports success, without which the shader would count as failed.
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1))
                .when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1))
                .when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        // Both fields are set because libGDX code may read either one.
        Gdx.gl = Gdx.gl20 = gl;

        Gdx.graphics = mock(Graphics.class);
        when(Gdx.graphics.getWidth()).thenReturn(800);
        when(Gdx.graphics.getBackBufferWidth()).thenReturn(800);
        when(Gdx.graphics.getHeight()).thenReturn(480);
        when(Gdx.graphics.getBackBufferHeight()).thenReturn(480);
        // Every frame reports 1/60 s, so frames(60) gives one second of delta time.
        when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 60f);
        Gdx.input = mock(Input.class);
        Gdx.audio = mock(Audio.class);
        // Each newMusic call makes a new mock and files it under the file's name, such as
        // crash.wav.
        when(Gdx.audio.newMusic(any())).thenAnswer(i -> {
            Music m = mock(Music.class);
            music.put(((FileHandle) i.getArgument(0)).name(), m);
            return m;
        });

        game = new GameClass();
        game.create();
        // The entries are copied before clearing so each test starts from an empty high score
        // list, where every place reads as 0.
        savedPrefs = new HashMap<>(game.getPrefs().get());
        game.getPrefs().clear();
    }

    @AfterEach
    void restorePrefs() {
        Preferences prefs = game.getPrefs();
        prefs.clear();
        // Clearing first drops anything the test added, so only the snapshot is left before flush
        // writes it out.
        prefs.put(savedPrefs);
        prefs.flush();
    }

    /* Playing from the menu through a game */

    @Test
    void startShowsMenuWithTitleButtonsAndMusic() {
        assertInstanceOf(MenuScreen.class, game.getScreen());
        assertNotNull(game.batch);
        assertTrue(texts(stage().getRoot()).contains("MoonCargo"));
        assertEquals(3, count(TextButton.class));
        verify(music.get("menumusic.mp3")).play();
    }

    @Test
    void instructionsButtonTogglesHelp() {
        // The help label is found by its text; it starts hidden and each click on the middle
        // button flips its visibility.
        Actor help = stage().getActors().select(a -> a instanceof Label
                && ((Label) a).getText().toString().startsWith("Welcome")).iterator().next();
        assertFalse(help.isVisible());
        click(HELP);
        assertTrue(help.isVisible());
        click(HELP);
        assertFalse(help.isVisible());
    }

    @Test
    void startGameRestsShuttleOnPlatformOne() {
        GameScreen screen = startGame();
        // 120 frames give the shuttle time to fall and come to rest.
        frames(120);
        Body shuttle = player(screen).getBody();

        assertEquals(10, screen.getWorld().getBodyCount()); // moon, 8 platforms, shuttle
        // The drop helper would place the body at 91.45 + 1.26 = 92.71 over platform 1, so 92.67
        // is resting a few hundredths from that point.
        assertEquals(92.67f, shuttle.getPosition().y, 0.05f);
        assertEquals(0, shuttle.getLinearVelocity().len(), 0.01f);
        assertTrue(player(screen).isRepairing());
        assertEquals(100, player(screen).getHealth());
        // The shuttle starts on platform 1, so the first target is platform 2.
        assertEquals(2, screen.getNextPlatform());
        verify(music.get("menumusic.mp3")).stop();
        verify(music.get("gamemusic.mp3")).play();
    }

    @Test
    void keysAndTouchesThrustAndTurn() {
        GameScreen screen = startGame();
        frames(60);
        Player player = player(screen);
        when(Gdx.input.isKeyPressed(Input.Keys.UP)).thenReturn(true);
        frames(30);
        assertTrue(player.getBody().getLinearVelocity().y > 0.5f);
        // The sprite's texture file name shows which thrusters are firing.
        assertEquals("boththrottle.png", texture(player.getSprite()));
        verify(music.get("thruster.wav"), atLeastOnce()).play();

        when(Gdx.input.isKeyPressed(Input.Keys.UP)).thenReturn(false);
        when(Gdx.input.isKeyPressed(Input.Keys.LEFT)).thenReturn(true);
        frames(10);
        assertTrue(player.getBody().getAngularVelocity() < 0);
        assertEquals("leftthrottle.png", texture(player.getSprite()));

        when(Gdx.input.isKeyPressed(Input.Keys.LEFT)).thenReturn(false);
        // Two touches, at x 100 and x 700, fall in the left and right thirds of the 800-pixel
        // screen and together thrust like UP.
        touch(100, 700);
        float vy = player.getBody().getLinearVelocity().y;
        frames(10);
        assertTrue(player.getBody().getLinearVelocity().y > vy);
        assertEquals("boththrottle.png", texture(player.getSprite()));
    }

    @Test
    void softLandingOnNextPlatformDelivers() {
        GameScreen screen = startGame();
        // Dropped at zero speed so the landing is soft enough to count as a delivery.
        drop(screen, 115.75f, 100.4f, 0); // platform 2
        frames(60);
        assertEquals(1000, GameScreen.score);
        assertEquals(3, screen.getNextPlatform());
        assertTrue(player(screen).isAlive());
    }

    @Test
    void restingOnPlatformRepairsUpToFullAtScoreCostWhileAboveZero() {
        GameScreen screen = startGame();
        frames(60);
        drop(screen, 55.05f, 91.45f, 3); // platform 1, damage about 23 x 3
        frames(2);
        float health = player(screen).getHealth();
        // 100 minus about 69 damage leaves about 31, within a tolerance of 2.
        assertEquals(31, health, 2);
        verify(music.get("crash.wav")).play();

        // With only 50 points, 300 frames of rest show both limits: health ends between 100 and
        // 101, and score stops at 0 rather than going below it.
        GameScreen.score = 50;
        frames(300);
        assertTrue(player(screen).getHealth() >= 100 && player(screen).getHealth() < 101);
        assertEquals(0, GameScreen.score);
    }

    @Test
    void hardCrashExplodesAndStopsPhysics() {
        GameScreen screen = startGame();
        Player player = crash(screen);
        assertFalse(player.isAlive());
        assertEquals(0, player.getHealth());
        verify(music.get("explosion.wav")).play();

        float y = player.getBody().getPosition().y;
        frames(30);
        // The body's y stays exactly the same over 30 frames, so the dead shuttle no longer moves.
        assertEquals(y, player.getBody().getPosition().y);
        assertEquals("explosion.png", texture(player.getSprite()));
    }

    @Test
    void highScoreAfterCrashAsksNameAndSavesIt() {
        GameScreen screen = startGame();
        crash(screen);
        // Set after the crash so the end-of-game check sees 1500 against the empty list; ENTER
        // then ends the screen on the next frame.
        GameScreen.score = 1500;
        when(Gdx.input.isKeyJustPressed(Input.Keys.ENTER)).thenReturn(true);
        frames(1);

        // Names are kept to their first 8 characters, so "Astronautess" is stored as "Astronau".
        nameInput().input("Astronautess");
        assertEquals("Astronau", game.getPrefs().getString("name0"));
        assertEquals(1500, game.getPrefs().getInteger("score0"));
        assertInstanceOf(MenuScreen.class, game.getScreen());
    }

    @Test
    void highScoreButtonListsPrefsAndEnterReturns() {
        game.getPrefs().putString("name0", "Ada").putInteger("score0", 3000);
        click(SCORES);
        assertInstanceOf(ScoreScreen.class, game.getScreen());
        List<String> texts = texts(stage().getRoot());
        // Eight rows of rank, name and score give 24 labels; an empty place shows an empty name
        // and 0.
        assertEquals(24, texts.size());
        assertEquals(List.of("1", "Ada", "3000", "2", "", "0"), texts.subList(0, 6));
        // Index 21 is the rank of the eighth row, 7 × 3.
        assertEquals("8", texts.get(21));

        when(Gdx.input.isKeyJustPressed(Input.Keys.ENTER)).thenReturn(true);
        frames(1);
        assertInstanceOf(MenuScreen.class, game.getScreen());
    }

    @Test
    void resizeFollowsWindow() {
        startGame();
        game.resize(1024, 600);
        frames(1);
        verify(Gdx.gl).glViewport(0, 0, 1024, 600);
        Matrix4 hud = game.batch.getProjectionMatrix();
        // An orthographic projection spanning 1024 by 600 pixels has 2/1024 and 2/600 on its
        // diagonal, so the batch follows the new size.
        assertEquals(2f / 1024, hud.val[Matrix4.M00], 1e-6);
        assertEquals(2f / 600, hud.val[Matrix4.M11], 1e-6);
    }

    /* Game rules */

    @Test
    void newHighScoreInsertsAndShiftsDownAgainstEighthPlace() {
        GameScreen screen = startGame();
        Preferences prefs = game.getPrefs();
        for (int i = 0; i < 8; i++) {
            // Places 0 to 7 hold 800 down to 100.
            prefs.putString("name" + i, "p" + i).putInteger("score" + i, (8 - i) * 100);
        }
        // 100 only ties eighth place, so it does not enter; 101 does.
        assertFalse(screen.isHighScore(100));
        assertTrue(screen.isHighScore(101));

        // 450 goes between 500 and 400 at index 4, the lower entries move down one and p7 with 100
        // falls off.
        screen.newHighScore("new", 450);
        String[] names = {"p0", "p1", "p2", "p3", "new", "p4", "p5", "p6"};
        int[] scores = {800, 700, 600, 500, 450, 400, 300, 200};
        for (int i = 0; i < 8; i++) {
            assertEquals(names[i], prefs.getString("name" + i));
            assertEquals(scores[i], prefs.getInteger("score" + i));
        }
    }

    @Test
    void endGameWithoutHighScoreGoesToMenuAndCancelSavesEmptyName() {
        GameScreen screen = startGame();
        crash(screen);
        // A just-touched screen also ends the game; score 0 does not beat the empty list's 0, so
        // no name is asked.
        when(Gdx.input.justTouched()).thenReturn(true);
        frames(1);
        assertInstanceOf(MenuScreen.class, game.getScreen());
        verify(Gdx.input, never()).getTextInput(any(), any(), any(), any());

        // Cleared before the second game so the touch stub does not act during its frames.
        when(Gdx.input.justTouched()).thenReturn(false);
        screen = startGame();
        crash(screen);
        GameScreen.score = 500;
        when(Gdx.input.justTouched()).thenReturn(true);
        frames(1);
        // Cancelling still saves the score, with an empty name; reading with default "none" proves
        // name0 was written.
        nameInput().canceled();
        assertEquals("", game.getPrefs().getString("name0", "none"));
        assertEquals(500, game.getPrefs().getInteger("score0"));
    }

    @Test
    void platformsRunTwoToEightThenRandom() {
        GameScreen screen = startGame();
        for (int next = 3; next <= 8; next++) {
            screen.setNextPlatform();
            assertEquals(next, screen.getNextPlatform());
        }
        Set<Integer> seen = new HashSet<>();
        // After platform 8 the target is drawn from 1 to 8; 200 draws must give more than one
        // value.
        for (int i = 0; i < 200; i++) {
            screen.setNextPlatform();
            assertTrue(screen.getNextPlatform() >= 1 && screen.getNextPlatform() <= 8);
            seen.add(screen.getNextPlatform());
        }
        assertTrue(seen.size() > 1);
        // 206 calls at 1000 points each make 206000.
        assertEquals(206000, GameScreen.score);
    }

    @Test
    void contactDamageAboveSpeedLimitAndDeathBeyondHealth() {
        Player player = player(startGame());
        // Deep stubs let the chained getFixtureA().getBody().getUserData() be stubbed in one line.
        Contact contact = mock(Contact.class, RETURNS_DEEP_STUBS);
        when(contact.getFixtureA().getBody().getUserData()).thenReturn("Shuttle");
        when(contact.getFixtureB().getBody().getUserData()).thenReturn("platform5");

        // At 1.2 the speed is under the damage limit, so health stays 100.
        hit(player, contact, 1.2f);
        assertEquals(100, player.getHealth());
        assertTrue(player.isRepairing());

        hit(player, contact, 2f);
        // Both numbers fit 23 damage per unit of speed: 2 × 23 = 46 leaves 54, and 2.4 × 23 = 55.2
        // is more than the 54 left.
        assertEquals(54, player.getHealth(), 1e-4);
        assertTrue(player.isAlive());

        hit(player, contact, 2.4f); // 55.2 > 54
        assertFalse(player.isAlive());
        assertEquals(0, player.getHealth());
    }

    @Test
    void touchThirdsTurnOrDoNothing() {
        Player player = player(startGame());
        // On a single touch, x 100 is in the left third and 700 in the right; 500 is in the middle
        // third, between about 267 and 533, and turns nothing.
        touch(100);
        player.movePlayer();
        assertEquals("leftthrottle.png", texture(player.getSprite()));
        touch(700);
        player.movePlayer();
        assertEquals("rightthrottle.png", texture(player.getSprite()));
        touch(500);
        player.movePlayer();
        assertEquals("nothrottle.png", texture(player.getSprite()));
    }

    /* Helpers */

    private Stage stage() {
        ArgumentCaptor<Stage> stage = ArgumentCaptor.forClass(Stage.class);
        // The last Stage passed to setInputProcessor belongs to the current screen, and getValue
        // returns that latest capture.
        verify(Gdx.input, atLeastOnce()).setInputProcessor(stage.capture());
        return stage.getValue();
    }

    private long count(Class<?> type) {
        long n = 0;
        for (Actor actor : stage().getActors()) {
            n += type.isInstance(actor) ? 1 : 0;
        }
        return n;
    }

    /**
     * Walks nested groups depth first but skips TextButtons, so button captions are not counted
     * among the labels.
     */
    private static List<String> texts(Group group) {
        List<String> texts = new ArrayList<>();
        for (Actor actor : group.getChildren()) {
            if (actor instanceof Label) {
                texts.add(((Label) actor).getText().toString());
            } else if (actor instanceof Group && !(actor instanceof TextButton)) {
                texts.addAll(texts((Group) actor));
            }
        }
        return texts;
    }

    private void click(int x) {
        Stage stage = stage();
        // Stage y is flipped from screen y, but 240 is the middle of 480 and stays the same; a
        // touch down and up at one point makes a click.
        stage.touchDown(x, 240, 0, 0);
        stage.touchUp(x, 240, 0, 0);
    }

    private GameScreen startGame() {
        click(START);
        // The click switches screens at once, so the cast finds the new GameScreen.
        return (GameScreen) game.getScreen();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.render();
        }
    }

    private static void touch(int... xs) {
        for (int i = 0; i < xs.length; i++) {
            // Pointer i is stubbed at xs[i]; stubs stay until overwritten, and getY is left at the
            // mock default of 0.
            when(Gdx.input.isTouched(i)).thenReturn(true);
            when(Gdx.input.getX(i)).thenReturn(xs[i]);
        }
    }

    private static Player player(GameScreen screen) {
        try {
            // The field is private, so it is read by reflection; a missing field fails the test.
            Field field = GameScreen.class.getDeclaredField("player");
            field.setAccessible(true);
            return (Player) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the shuttle upright just above the platform at (x, y), falling at the given speed. */
    private static void drop(GameScreen screen, float x, float y, float speed) {
        Body body = player(screen).getBody();
        // The offsets of 5.5 and 0.22 + 1.04 place the body relative to the platform's point, e.g.
        // platform 1 at (55.05, 91.45) gives (60.55, 92.71).
        body.setTransform(x + 5.5f, y + 0.22f + 1.04f, 0);
        body.setAngularVelocity(0);
        body.setLinearVelocity(0, -speed);
    }

    private Player crash(GameScreen screen) {
        // 60 frames let the shuttle settle first; speed 5 onto platform 1 then gives about 115
        // damage, more than 100 health.
        frames(60);
        drop(screen, 55.05f, 91.45f, 5);
        frames(3);
        return player(screen);
    }

    private static void hit(Player player, Contact contact, float speed) {
        // The speed is set and one movePlayer step runs before the contact is reported, so the hit
        // is handled at the given speed.
        player.getBody().setLinearVelocity(0, -speed);
        player.movePlayer();
        player.beginContact(contact);
    }

    private Input.TextInputListener nameInput() {
        ArgumentCaptor<Input.TextInputListener> listener =
                ArgumentCaptor.forClass(Input.TextInputListener.class);
        // Verifies a single name request titled "High Score!" and returns its listener, so a test
        // can answer or cancel it.
        verify(Gdx.input).getTextInput(listener.capture(), eq("High Score!"), any(), any());
        return listener.getValue();
    }

    private static String texture(Sprite sprite) {
        // Textures loaded from files carry FileTextureData, whose handle gives the image's file
        // name.
        return ((FileTextureData) sprite.getTexture().getTextureData()).getFileHandle().name();
    }
}
