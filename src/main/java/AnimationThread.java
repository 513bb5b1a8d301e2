/**
 * Drives a splash animation: while running is true, it advances the canvas counters, wraps
 * progress back to 0 once it reaches 6, repaints, then sleeps 250 ms.
 */
final class AnimationThread extends Thread {
  public boolean running;
  private final SplashCanvas canvas;
  
  public AnimationThread(SplashCanvas canvas) {
    this.canvas = canvas;
    running = true;
  }
  
  public final void run() 
  {
    while (running) 
    {
      SplashCanvas.advanceCount(canvas);
      SplashCanvas.advanceProgress(canvas);
      if (SplashCanvas.getProgress(canvas) >= 6)
      {
        SplashCanvas.resetProgress(canvas, 0);
      }
      canvas.repaint();
      try {
        Thread.sleep(250L);
      } catch (InterruptedException ie) { 
      } 
    }
  }
}
