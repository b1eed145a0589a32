/*
 * Checks that a command stored in CommandStorage can be fetched once with a JSON cargo whose cmd
 * field holds the storage key's id, and not with a cargo that lacks it.
 */
package galnofen.android.impl.callback.storage;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import galnofen.android.impl.Command;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandStorageTest {

    @Test
    public void aStoredCommandComesBackOnceByTheCargoCarryingItsKey() throws Exception {
        CommandStorage storage = new CommandStorage();
        Command command = new Command() {
        };
        Storage.Key key = storage.storeCommand(command);
        JSONObject cargo = new JSONObject().put("feature", "webview").put("cmd", key.getId());

        // The cargo is copied through its text, so the lookup goes by the id's value rather than
        // by the same JSONObject.
        assertSame(command, storage.getCommandByCargo(Command.class, new JSONObject(cargo.toString())));
        // A second lookup with the same key finds nothing: fetching removes the command.
        assertNull(storage.getCommandByCargo(Command.class, cargo));
        assertNull(storage.getCommandByCargo(Command.class, new JSONObject()));
    }
}
