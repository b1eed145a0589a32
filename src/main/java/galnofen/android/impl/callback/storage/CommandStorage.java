/*
 * Keeps Command objects in the inherited Storage under the name "cmd". storeCommand puts a command
 * and returns its Key. getCommandByCargo rebuilds a Key from a JSON cargo and looks the command up
 * with getAndFreeStorage; if building the key or the lookup fails, it logs the error and returns
 * null.
 */
package galnofen.android.impl.callback.storage;

import galnofen.android.impl.Command;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandStorage extends Storage<Command> {
	private static final String STORAGE_NAME = "cmd";
	private static final Logger LOGGER = new Logger(CommandStorage.class);

	public CommandStorage() {
		super(STORAGE_NAME);
	}

	public <T extends Command> T getCommandByCargo(Class<T> type, JSONObject json) {
		Command cmd = null;
		try {
			Key key = new Key(json, STORAGE_NAME);
			try {
				cmd = getAndFreeStorage(key);
			} catch (Throwable e) {
				// do not fail over this
				LOGGER.e("Cannot get command from storage", e);
			}
		} catch (JSONException e) {
			LOGGER.e("Cannot get command storage key", e);
		}
		return (T) cmd;
	}

	public <T extends Command> Key storeCommand(T cmd) {
		return super.put(cmd);
	}

}
