package galnofen.android;

/**
 * A plugin cannot be loaded under the current age rating.
 */
public class AgeRatingException extends GalnofenException {
    public AgeRatingException(String message) {
        super(message);
    }
}
