import java.util.TimerTask;

/**
 * Slides row 1 left by 10 px per run until it rests at screen width minus a quarter of half width.
 */
final class PulseTask extends TimerTask {
    private final MenuCanvas menu;

    PulseTask(MenuCanvas menuCanvas) {
        this.menu = menuCanvas;
    }

    public final void run() {
        // A 10 px step can pass the resting point, so the last step snaps exactly onto it.
        if (MenuCanvas.getItemX1(this.menu) > MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2) {
            MenuCanvas.setItemX1(this.menu, MenuCanvas.getItemX1(this.menu) - 10);
        } else {
            MenuCanvas.setItemX1(this.menu, MenuCanvas.getScreenWidth(this.menu) - MenuCanvas.getHalfWidth(this.menu) / 2);
        }
    }
}
