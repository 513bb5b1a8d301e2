/*
 * Each run moves menu row 3 left 10 px until it reaches screen width minus a quarter width, then
 * pins it there; it neither repaints nor cancels itself.
 */
import java.util.TimerTask;

final class ScrollTask3 extends TimerTask {
    private final MenuCanvas menu;

    ScrollTask3(MenuCanvas menuCanvas) {
        this.menu = menuCanvas;
    }

    public final void run() {
        if (MenuCanvas.getItemX3(this.menu) <= MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2) {
            MenuCanvas.setItemX3(this.menu, MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2);
            return;
        }
        MenuCanvas.setItemX3(this.menu, MenuCanvas.getItemX3(this.menu) - 10);
    }
}
