/*
 * Each run shifts itemX2 left by 10 while it exceeds screen width minus half of getHalfWidth;
 * otherwise it pins itemX2 to that bound.
 */
import java.util.TimerTask;

final class ScrollTask extends TimerTask
{
	private final MenuCanvas menuCanvas;
	
	ScrollTask(MenuCanvas menuCanvas)
	{
		this.menuCanvas = menuCanvas;
	}
	
	public final void run()
	{
		if (MenuCanvas.getItemX2(menuCanvas) > MenuCanvas.getScreenWidth(menuCanvas) - MenuCanvas.getHalfWidth(menuCanvas) / 2)
		{
			MenuCanvas.setItemX2(menuCanvas, MenuCanvas.getItemX2(menuCanvas) - 10);
		}
		else
			MenuCanvas.setItemX2(menuCanvas, MenuCanvas.getScreenWidth(menuCanvas) - MenuCanvas.getHalfWidth(menuCanvas) / 2);
	}
}
