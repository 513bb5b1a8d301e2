/*
 * Each timer tick slides the menu's item x left by 10 pixels until it reaches screen width minus
 * half of getHalfWidth, then pins it there.
 */
import java.util.TimerTask;

final class ScrollTask2 extends TimerTask {
  private final MenuCanvas menu;

  ScrollTask2(MenuCanvas menuCanvas) {
    menu = menuCanvas;
  }

  public final void run() {
    if (MenuCanvas.getItemX4(menu) > (MenuCanvas.getScreenWidth(menu) - MenuCanvas.getHalfWidth(menu) / 2)) {
      MenuCanvas.setItemX4(menu, MenuCanvas.getItemX4(menu) - 10);
    } else {
      MenuCanvas.setItemX4(menu, MenuCanvas.getScreenWidth(menu) - MenuCanvas.getHalfWidth(menu) / 2);
    }
  }
}
