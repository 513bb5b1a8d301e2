/*
 * Splash screen with a logo and a progress bar. start shows it and runs an AnimationThread, which
 * advances the counters through the static accessors; stop clears that thread's running flag and
 * returns the count reached.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
  private AnimationThread loader;
  private int width, height, margin, barUnit;
  private int progress, count, max;

private Image logo = null;

  public SplashCanvas(int max) {
    width = getWidth();
    height = getHeight();
    barUnit = (width / 15);
    // For a width of 240: barUnit is 16 and margin is (240 - 176) / 2 = 32, centring eleven units.
    margin = (width - barUnit * 11) / 2;
    progress = 0;
    count = 0;
    this.max = max;
  }

  public void start() {
    setFullScreenMode(Config.fullScreen);
    repaint();
    loader = new AnimationThread(this);
    loader.start();
  }

  public int stop() {
    loader.running = false;
    return count;
  }


  public void paint(Graphics g) {

try {
      logo = Image.createImage("/images/mircpro_loading.jpg");
    } catch (IOException e) {

    }

 g.setColor(0, 0, 0);
 g.fillRect(0, 0, width, height);
 if (logo != null) g.drawImage(logo, width/2, height/2, Graphics.HCENTER | Graphics.VCENTER);

 g.setColor(77, 77, 77);


// Raising max keeps the bar no longer than its full length of 12 * barUnit.
if (count-1 > max) max = count-1;

int barLength = (count - 1) * (2 * (barUnit) * (6)) / max;


    g.fillRect(margin, height - height / 12, barLength, barUnit / 2);

  }


  /**
   * Static accessors let the AnimationThread advance the bar.
   */
  static int advanceCount(SplashCanvas splash) {
    return ++splash.count;
  }

  static int advanceProgress(SplashCanvas splash) {
    return ++splash.progress;
  }

  static int getProgress(SplashCanvas splash) {
    return splash.progress;
  }

  static int resetProgress(SplashCanvas splash, int progress) {
    splash.progress = progress;
    return progress;
  }
}
