package unnamed;

final class GameLoop extends Thread {
    private final Engine game;
    private long lastTime;

    GameLoop(Engine game) {
        this.game = game;
        this.lastTime = System.currentTimeMillis();
    }

    public final synchronized void run() {
        while (Engine.isActive(this.game)) {
            long curTime = System.currentTimeMillis();
            if (!Engine.isPausedFlag(this.game) && !Engine.isRepaintPending(this.game)) {
                Engine.markRepaint(this.game);
                this.game.processInput((int) (curTime - this.lastTime));
                this.lastTime = curTime;
                this.game.repaint();
            }
            long newTime = System.currentTimeMillis();
            try {
                if (newTime - curTime < 80) {
                    Thread.sleep(100 - (newTime - curTime));
                } else {
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
        if (!Engine.isActive(this.game)) {
            Engine.getApp(this.game).destroyApp(true);
        }
    }
}
