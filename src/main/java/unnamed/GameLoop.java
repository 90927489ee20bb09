/*
 * Background thread that ticks and repaints the GameCanvas about every 100 ms while it stays
 * active, then destroys the app once it stops.
 */
package unnamed;

final class GameLoop extends Thread {
    private final GameCanvas game;
    private long lastTime;

    GameLoop(GameCanvas game) {
        this.game = game;
        this.lastTime = System.currentTimeMillis();
    }

    public final synchronized void run() {
        while (GameCanvas.activeOf(this.game)) {
            long curTime = System.currentTimeMillis();
            // Ticks only when the game is unpaused and no repaint is pending. lastTime moves only
            // here, so the first tick after a wait receives the whole gap.
            if (!GameCanvas.pausedOf(this.game) && !GameCanvas.repaintPendingOf(this.game)) {
                GameCanvas.markRepaintPending(this.game);
                this.game.tick((int) (curTime - this.lastTime));
                this.lastTime = curTime;
                this.game.repaint();
            }
            long newTime = System.currentTimeMillis();
            try {
                // Pads each cycle to about 100 ms: 30 ms of work is followed by a 70 ms sleep,
                // while 80 ms or more sleeps only 20.
                if (newTime - curTime < 80) {
                    Thread.sleep(100 - (newTime - curTime));
                } else {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (!GameCanvas.activeOf(this.game)) {
            GameCanvas.appOf(this.game).destroyApp(true);
        }
    }
}
