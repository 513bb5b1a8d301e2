import javax.microedition.lcdui.Font;

/**
 * Text metrics for a TextPager; logger is the session window that shows DCC messages.
 */
final class LayoutConfig {
    /**
     * Each new AppController sets this. mircpro.send logs its errors here.
     */
    static AppController logger;
    int lineHeight;
    Font font;
    int columns;

    LayoutConfig(Font font) {
        this.font = font;
        this.lineHeight = font.getHeight();
        this.columns = 1;
    }
}
