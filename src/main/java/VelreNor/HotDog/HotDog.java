/*
 * Runs the game as a MIDlet. The constructor obtains the display and builds a game canvas and a
 * menu screen, both given this MIDlet. Startup shows and starts the canvas, and showMenuList
 * switches to the menu screen.
 */
package VelreNor.HotDog;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MenuScreen;

public class HotDog extends MIDlet {

    public Display display;

    private GameCanvas gameCanvas;
    private MenuScreen menuScreen;

    public HotDog() {
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(this);
        menuScreen = new MenuScreen(this);
    }

    public void startApp() {
        showMenu();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();

    }

    /**
     * Shows the game canvas, not the menu screen, and calls startGame. Because startApp routes
     * here, startGame runs again each time the platform calls startApp, including resumes after a
     * pause.
     */
    public void showMenu() {
        display.setCurrent(gameCanvas);

        gameCanvas.startGame(this);
    }

    public void showMenuList() {
        display.setCurrent(menuScreen);

    }

}
