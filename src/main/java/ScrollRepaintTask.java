import java.util.TimerTask;

/**
 * Slides row 0, which the selection frame follows. It triggers repaints only until row 4, the last
 * to start, has settled, and then cancels itself, so repainting stops once all rows are in place.
 */
final class ScrollRepaintTask extends TimerTask {
    private final MenuCanvas menu;

    ScrollRepaintTask(MenuCanvas menuCanvas) {
        this.menu = menuCanvas;
    }

    public final void run() {
        if (MenuCanvas.getItemX0(this.menu) <= MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2) {
            MenuCanvas.setItemX0(this.menu, MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2);
        } else {
            MenuCanvas.setItemX0(this.menu, MenuCanvas.getItemX0(this.menu) - 10);
        }
        if (MenuCanvas.getItemX4(this.menu) >= MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2) {
            this.menu.repaint();
        }
        if (MenuCanvas.getItemX4(this.menu) == MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2) {
            cancel();
        }
    }
}
