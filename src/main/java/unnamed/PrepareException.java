package unnamed;

/**
 * A game-file preparation step failed; title names the game, the message says why. The dump
 * steps throw it and the core Activities show both on the error overlay.
 */
public class PrepareException extends Exception {
    private final String title;

    public PrepareException(String title, String message) {
        super(message);
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }
}
