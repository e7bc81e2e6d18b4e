/*
 * Shows the main menu as an implicit list and routes the Select command to starting play, exiting,
 * a help form or a settings checklist. One listener serves the menu and both sub-screens. Back on
 * the help form returns to the menu. Back on the settings list first writes the three sound flags
 * through SettingsStore, keeping the stored speed, difficulty, best score and coins, then returns
 * to the menu.
 */
package unnamed;

import VelreNor.HotDog.HotDog;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class MenuScreen extends List implements CommandListener {
    /**
     * Owning midlet, used to reach the Display and to start or end the application.
     */
    private final HotDog midlet;
    private final Command okCmd, cancelCmd, selectCmd, backCmd, addressCmd;
    private final String
            MENU_START_GAME = "Start game",
            MENU_SETTINGS = "Settings",
            MENU_HELP = "Help",
            MENU_EXIT = "Exit",
            SETTINGS_TITLE = "Settings",
            HELP_TITLE = "Help",
            MENU_TITLE = "Menu";

    /**
     * Only selectCmd is attached to the menu itself; backCmd is attached to each sub-screen as it
     * is built.
     */
    public MenuScreen(HotDog midlet) {
        super("", Choice.IMPLICIT);
        setTitle(MENU_TITLE);
        this.midlet = midlet;
        append(MENU_START_GAME, null);
        append(MENU_SETTINGS, null);
        append(MENU_HELP, null);
        append(MENU_EXIT, null);
        okCmd = new Command("OK", Command.OK, 0);
        backCmd = new Command("Back", Command.CANCEL, 1);
        cancelCmd = new Command("Cancel", Command.CANCEL, 1);
        selectCmd = new Command("Select", Command.OK, 0);
        addressCmd = new Command("", Command.CANCEL, 1);
        addCommand(selectCmd);
        setCommandListener(this);

    }

    public void commandAction(Command c, Displayable d) {
        // The settings list is recognised by its title, so SETTINGS_TITLE must match the title
        // given when that list is created.
        if (c == backCmd) {
            if (d instanceof List) {
                List list = (List) d;
                String title = list.getTitle();
                if (title.equals(SETTINGS_TITLE)) {
                    // Flags come back in append order (melody, sounds, vibrate), which is the
                    // order save takes them in.
                    boolean[] flags = new boolean[3];
                    list.getSelectedFlags(flags);
                    // The other four fields are re-read from SettingsStore so that saving the
                    // flags leaves them unchanged.
                    SettingsStore.save(SettingsStore.getSpeed(),
                            SettingsStore.getDifficulty(),
                            SettingsStore.getBestScore(),
                            SettingsStore.getCoins(),
                            flags[0], flags[1], flags[2]);
                    Display.getDisplay(midlet).setCurrent(this);
                }
            }
            if (d instanceof Form) {
                Display.getDisplay(midlet).setCurrent(this);
            }
        }
        if (c == selectCmd) {
            // Dispatch compares the selected item's text with the same constants appended in the
            // constructor, so renaming an item must change both.
            String selectedItemText = getString(getSelectedIndex());
            if (selectedItemText.equals(MENU_START_GAME)) {
                midlet.showMenu();
            } else if (selectedItemText.equals(MENU_EXIT)) {
                // Calls the midlet's destroyApp before notifyDestroyed, which tells the platform
                // the midlet has ended.
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
            } else if (selectedItemText.equals(MENU_HELP)) {
                String helpText = "Controls:\n"
                        + "'4' - gun LEFT,\n" + "'6' - gun RIGHT,\n" + "'0' - game pause\n"
                        + "Use of weapon:\n" + "'1' - a gun SHOT,\n" + "'3' - throw a BOMB\n\n"
                        + "Feel the wide west, which came to your mobile. "
                        + "10 different levels,a sly enemy, additional weapon and several "
                        + "types of bonuses: lifes, bombs and double-guns. Bomb let you "
                        + "kill all ememies at once.\n\n"
                        + "(C) Acme Games, 2003\n"
                        + "Optimized by Porting Lab.";
                // A new help form is built on each visit; its Back command comes back to this
                // listener, which shows the menu again.
                Form helpForm = new Form(HELP_TITLE);
                helpForm.append(helpText);
                helpForm.addCommand(backCmd);
                helpForm.removeCommand(SELECT_COMMAND);
                helpForm.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(helpForm);
            } else if (selectedItemText.equals(MENU_SETTINGS)) {
                // The checklist is pre-set from SettingsStore, whose getters read the stored
                // record on first use.
                List settingsMenu = new List(SETTINGS_TITLE, Choice.MULTIPLE);
                settingsMenu.append("Melody", null);
                settingsMenu.append("Sounds", null);
                settingsMenu.append("Vibrate", null);
                boolean[] flags = new boolean[3];
                flags[0] = SettingsStore.isMelody();
                flags[1] = SettingsStore.isSounds();
                flags[2] = SettingsStore.isVibrate();
                settingsMenu.setSelectedFlags(flags);
                settingsMenu.addCommand(backCmd);
                settingsMenu.setCommandListener(this);
                Display.getDisplay(midlet).setCurrent(settingsMenu);
            }
        }
    }
}
