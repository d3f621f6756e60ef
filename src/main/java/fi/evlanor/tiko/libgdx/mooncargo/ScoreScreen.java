/*
 * Shows a high-score table of eight rows, read from the game's preferences under the keys "name0"
 * to "name7" and "score0" to "score7". The constructor builds the table once into a Stage and
 * sends input to that stage. Each frame clears the screen, draws the stage, and on Enter or a
 * touch switches to a newly built MenuScreen.
 */
package fi.evlanor.tiko.libgdx.mooncargo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;

public class ScoreScreen extends ScreenAdapter {

    private GameClass game;
    private Skin uiSkin;
    private BitmapFont menuFont;
    private Stage stage;

    public ScoreScreen(GameClass game) {
        this.game = game;
        //load the libGDX skin
        uiSkin = new Skin(Gdx.files.internal("data/uiskin.json"));
        menuFont = new BitmapFont(Gdx.files.internal("data/menufont.fnt"));
        stage = new Stage();
        Gdx.input.setInputProcessor(stage);
        addScores();

        
    }

    @Override
    public void render (float delta) {
        Gdx.gl.glClearColor(0.08f, 0.08f, 0.08f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
    	//Check if enter is pressed or the screen is touched
        if(Gdx.input.isKeyJustPressed(Input.Keys.ENTER)||Gdx.input.justTouched()){  
            //If pressed. Go back to menu. 
            game.setScreen(new MenuScreen(game));
        }

        
        stage.act();
        stage.draw();
    }
    
    @Override
    public void dispose() {
        stage.dispose();
        uiSkin.dispose();
        menuFont.dispose();
    }
    
    private void addScores() {
	// create rank, name and score labels
	Label[] ranks = new Label[8];
	Label[] names = new Label[8];
	Label[] scores = new Label[8];
	for (int i = 0; i < 8; i++) {
	    ranks[i] = new Label("" + (i + 1), uiSkin, "title");
	    // An unset slot shows an empty name and a score of 0.
	    names[i] = new Label(game.getPrefs().getString("name" + i, ""), uiSkin, "title");
	    scores[i] = new Label("" + game.getPrefs().getInteger("score" + i, 0), uiSkin,
		    "title");
	    scores[i].setAlignment(Align.right);
	}

	Table table = new Table();
	for (int i = 0; i < 8; i++) {
	    // Integer division splits the width 1:3:2; a width of 640 gives 106, 318 and 212 pixels.
	    table.add(ranks[i]).width(Gdx.graphics.getWidth() / 6);
	    table.add(names[i]).width(Gdx.graphics.getWidth() / 6 * 3);
	    table.add(scores[i]).width(Gdx.graphics.getWidth() / 6 * 2);
	    // A row break follows every row but the last, so no empty row ends the table.
	    if (i < 7)
		table.row();
	}
	// The table is sized to the stage, which keeps its rows centered on screen.
	table.setFillParent(true);
	stage.addActor(table);
    }
}
