import java.util.TimerTask;

final class ScrollTask2 extends TimerTask {
  private final MenuCanvas que;

  ScrollTask2(MenuCanvas q) {
    que = q;
  }

  /**
   * Moves the item left 10 pixels per tick, then holds it at screen width minus a quarter of half
   * width.
   */
  public final void run() {
    if (MenuCanvas.getItemX4(que) > (MenuCanvas.getScreenWidth(que) - MenuCanvas.getHalfWidth(que) / 2)) {
      MenuCanvas.setItemX4(que, MenuCanvas.getItemX4(que) - 10);
    } else {
      MenuCanvas.setItemX4(que, MenuCanvas.getScreenWidth(que) - MenuCanvas.getHalfWidth(que) / 2);
    }
  }
}
