package galnofen.android.impl;

/**
 * A command kept in CommandStorage until the cargo that carries its key comes back.
 */
public interface Command {
}
