package galnofen.android;

/**
 * The audience the app runs for. Under Child only child-safe plugins load.
 */
public enum AgeRating {
    Adult, Child
}
