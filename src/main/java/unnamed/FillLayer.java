/*
 * A StoreMenu whose clearBackground fills the owner canvas's whole width and height with one fixed
 * solid color.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class FillLayer extends StoreMenu {
    private final GameCanvas owner;

    FillLayer(GameCanvas owner, int width, int height) {
        super(width, height);
        this.owner = owner;
    }

    public final void clearBackground(Graphics g) {
        g.setColor(2433311);
        g.fillRect(0, 0, this.owner.getWidth(), this.owner.getHeight());
    }
}
