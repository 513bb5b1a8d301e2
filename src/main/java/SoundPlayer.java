/*
 * The constructor creates and closes players for two sound resources and keeps a third in a static
 * field. play() starts that player and swallows any exception, including a null player if
 * construction failed or never ran.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
    private static Player player;

    public SoundPlayer() {
        try {
            Manager.createPlayer( getClass().getResourceAsStream("sounds/Hightlight.mp3"), "audio/mpeg").close();
            Manager.createPlayer( getClass().getResourceAsStream("sounds/notice.mp3"), "audio/mpeg").close();
            player = Manager.createPlayer(getClass().getResourceAsStream( "sounds/private.mp3"  ), "audio/mpeg" );
        }
        catch(Exception e) {
        }
    }

    public static void play() {
        try {
            player.start();
        }
        catch(MediaException e) {
        }
        catch(Exception e) {
        }
    }
}
