/*
 * Starts the game in an 800x480 LWJGL3 window titled MoonCargo and swaps in an input object whose
 * getTextInput shows a Swing dialog. The dialog is queued on the Swing event thread, and the
 * answer goes back to the listener through Gdx.app.postRunnable, so the listener runs on the
 * game's render thread.
 */
package fi.evlanor.tiko.libgdx.mooncargo.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;

import fi.evlanor.tiko.libgdx.mooncargo.GameClass;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts MoonCargo in an 800x480 desktop window.
 * Gives the desktop the text input dialog that Android has, for the high score name.
 */
public class DesktopLauncher {

    /**
     * Opens the window and runs the game.
     * @param arg Not used.
     */
    public static void main(String[] arg) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("MoonCargo");
        config.setWindowedMode(800, 480);

        // The anonymous subclass overrides createInput, which the backend calls to build the
        // window's input.
        new Lwjgl3Application(new GameClass(), config) {
            @Override
            public Lwjgl3Input createInput(Lwjgl3Window window) {
                return new DefaultLwjgl3Input(window) {
                    @Override
                    public void getTextInput(Input.TextInputListener listener, String title,
                                             String text, String hint) {
                        // invokeLater returns at once, so the render loop keeps running while the
                        // modal dialog is open.
                        SwingUtilities.invokeLater(() -> {
                            String answer = (String) JOptionPane.showInputDialog(null, title, title,
                                    JOptionPane.QUESTION_MESSAGE, null, null, text);

                            Gdx.app.postRunnable(() -> {
                                // showInputDialog returns null when the dialog is cancelled or
                                // closed, which is reported as canceled rather than as input.
                                if (answer == null) {
                                    listener.canceled();
                                } else {
                                    listener.input(answer);
                                }
                            });
                        });
                    }
                };
            }
        };
    }
}
