package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that JewelQuestCanvas updates once per frame and paints into its back buffer.
 */
public interface GameScreen {
    void update();

    void paint(Graphics graphics);
}
