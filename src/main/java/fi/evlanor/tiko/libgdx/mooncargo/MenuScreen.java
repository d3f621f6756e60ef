package fi.evlanor.tiko.libgdx.mooncargo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * The first screen after launching MoonCargo. Offers a title and three intuitive buttons to
 * continue to other screens.
 */
public class MenuScreen extends ScreenAdapter {

    /**
     * Width and height of each button, in pixels.
     */
    private final float BUTTON_SIZE = 100;

    private GameClass game;
    private Label help;
    private Skin uiSkin;
    private BitmapFont menuFont;
    private Stage stage;
    private Music menuMusic;

    /**
     * Constructor for MenuScreen which initializes all the necessary variables
     * and adds the visual/UI elements onto the screen.
     * @param game Instance of GameClass
     */
    public MenuScreen(GameClass game) {
        this.game = game;

        uiSkin = new Skin(Gdx.files.internal("data/uiskin.json"));
        menuFont = new BitmapFont(Gdx.files.internal("data/menufont.fnt"));
        stage = new Stage();
        // The stage takes input as soon as a MenuScreen is constructed, not when it is shown;
        // GameScreen polls input directly instead.
        Gdx.input.setInputProcessor(stage);
        addTitle();
        addStartButton();
        addHelpButton();
        addScoreButton();
        addHelp();
        menuMusic = Gdx.audio.newMusic(Gdx.files.internal("audio/menumusic.mp3"));
        menuMusic.setLooping(true);
        menuMusic.setVolume(0.5f);
    }

    /**
     * Renders the contents of the screen.
     * @param delta The time between the current and last frame in seconds.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.08f, 0.08f, 0.08f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act();
        stage.draw();
    }

    /**
     * Starts the music when the screen is shown.
     * @see #hide()
     */
    @Override
    public void show() {
        menuMusic.play();
    }

    /**
     * When the other screen is shown, turns off music.
     */
    @Override
    public void hide() {
        menuMusic.stop();
    }

    /**
     * Disposes of the class variables when the screen is no longer used.
     */
    @Override
    public void dispose() {
        stage.dispose();
        uiSkin.dispose();
        menuFont.dispose();
        menuMusic.dispose();
    }

    /**
     * Adds a title to the top of the screen.
     */
    private void addTitle() {
        Label title = new Label("MoonCargo", uiSkin, "title");

        // Centered horizontally, with its bottom 100 pixels below the top edge.
        title.setPosition(Gdx.graphics.getWidth() / 2 - title.getWidth() / 2,
                          Gdx.graphics.getHeight() - 100);
        stage.addActor(title);
    }

    /**
     * Adds a button to open the GameScreen
     */
    private void addStartButton() {
        TextButton startButton = new TextButton("Start Game", uiSkin);

        startButton.setSize(BUTTON_SIZE, BUTTON_SIZE);
        // The buttons are 100 pixels wide at x offsets -200, -50 and +100 from the center. That
        // leaves 50-pixel gaps, symmetric around the middle, and the y offset of -50 centers them
        // vertically.
        startButton.setPosition(Gdx.graphics.getWidth() / 2 - 200,
                                Gdx.graphics.getHeight() / 2 - 50);
        startButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A fresh GameScreen is built on each click, so score and platform order start
                // over.
                game.setScreen(new GameScreen(game));
            }
        });
        stage.addActor(startButton);
    }

    /**
     * Adds a button for showing and hiding the instructions.
     */
    private void addHelpButton() {
        TextButton helpButton = new TextButton("Instructions", uiSkin);

        helpButton.setSize(BUTTON_SIZE, BUTTON_SIZE);
        helpButton.setPosition(Gdx.graphics.getWidth() / 2 - 50,
                               Gdx.graphics.getHeight() / 2 - 50);
        helpButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // help is assigned later in the constructor by addHelp(). This listener only runs
                // on a click, after construction has finished.
                help.setVisible(!help.isVisible());
            }
        });
        stage.addActor(helpButton);
    }

    /**
     * Adds a button to enter the ScoreScreen.
     */
    private void addScoreButton() {
        TextButton scoreButton = new TextButton("High Score", uiSkin);

        scoreButton.setSize(BUTTON_SIZE, BUTTON_SIZE);
        scoreButton.setPosition(Gdx.graphics.getWidth() / 2 + 100,
                                Gdx.graphics.getHeight() / 2 - 50);
        scoreButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(new ScoreScreen(game));
            }
        });
        stage.addActor(scoreButton);
    }

    /**
     * Adds instructions with help of a label.
     */
    private void addHelp() {
        help = new Label("Welcome to the moon!\n" +
                                 "Your goal in MoonCargo is to deliver building materials\n" +
                                 "around a newly constructed moonbase. Control your\n" +
                                 "shuttle's two engines by touching the left and right\n" +
                                 "sides of the screen respectively. And don't crash!\n",
                                 uiSkin,
                                 "title");

        help.setPosition(Gdx.graphics.getWidth() / 2 - help.getWidth() / 2, -60);
        help.setFontScale(0.5f);
        help.setAlignment(Align.center);
        // Untouchable so the stage passes clicks through the label to the actors beneath it.
        help.setTouchable(Touchable.disabled);
        // Hidden until the Instructions button toggles it.
        help.setVisible(false);
        stage.addActor(help);
    }
}
