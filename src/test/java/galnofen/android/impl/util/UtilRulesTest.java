/*
 * Tests the utility helpers: JsonHelper's traversal, merging and Bundle conversion, and
 * FileSystemHelper's free space read through ShadowStatFs. It also covers StringInterpolation's
 * key replacement and Conversion's hex and digest output.
 */
package galnofen.android.impl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void traverseStopsAtMissingKeysAndNonObjects() throws Exception {
        JSONObject json = new JSONObject("{\"a\":{\"b\":1,\"n\":null,\"s\":\"7\"}}");
        assertEquals(1, JsonHelper.traverse(json, "a", "b").asInt());
        // asInt(0) converts the string "7" to 7.
        assertEquals(7, JsonHelper.traverse(json, "a", "s").asInt(0));
        assertFalse(JsonHelper.traverse(json, "a", "c").isExist());
        // Traversal stops at the number under "b", so going further reports absent rather than
        // throwing.
        assertFalse(JsonHelper.traverse(json, "a", "b", "c").isExist());
        // A key holding JSON null exists, and isNull tells it apart from a missing key.
        assertTrue(JsonHelper.traverse(json, "a", "n").isExist());
        assertTrue(JsonHelper.traverse(json, "a", "n").isNull());
        assertEquals("d", JsonHelper.traverse(json, "x").asString("d"));
        // A null root gives null rather than throwing.
        assertNull(JsonHelper.traverse(null, "a").asJSONObject());
    }

    @Test
    public void mergeRecursesIntoObjectsConcatenatesArraysAndLaterValuesWin() throws Exception {
        // The second object's values win: arrays concatenate in order, nested objects merge key by
        // key and scalars are replaced.
        JSONObject merged = JsonHelper.mergeJSONObject(
                new JSONObject("{\"a\":[1],\"b\":1,\"o\":{\"x\":1,\"y\":1}}"),
                new JSONObject("{\"a\":[2],\"b\":2,\"o\":{\"y\":2}}"));
        assertEquals("[1,2]", merged.getJSONArray("a").toString());
        assertEquals(2, merged.getInt("b"));
        // "x" exists only in the first object's "o", so the recursive merge keeps it.
        assertEquals(1, merged.getJSONObject("o").getInt("x"));
        assertEquals(2, merged.getJSONObject("o").getInt("y"));
    }

    @Test
    public void aBundleBecomesJsonWithItsJsonTextParsedAndNullsLeftOut() throws Exception {
        Bundle bundle = new Bundle();
        // String values holding JSON text come back as parsed JSON, here a JSONArray.
        bundle.putString("list", "[1,2]");
        bundle.putString("name", "abc");
        bundle.putString("none", null);
        JSONObject json = JsonHelper.fromBundle(bundle);
        assertEquals("[1,2]", json.getJSONArray("list").toString());
        assertEquals("abc", json.getString("name"));
        // A null string value is left out of the JSON entirely.
        assertFalse(json.has("none"));
    }

    @Test
    public void freeSpaceIsReadFromEachStorage() {
        // Arguments are the path, total blocks, free blocks and available blocks. Free and
        // available are equal, so either reading gives the same result.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 20);
        // The result is blocks times block size, for example 10 * BLOCK_SIZE for external storage.
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, FileSystemHelper.getExternalFreeSpace());
        assertEquals(20L * ShadowStatFs.BLOCK_SIZE, FileSystemHelper.getInternalFreeSpace());
    }

    @Test
    public void interpolationReplacesFlattenedStringKeysAndUnescapesDoubleBraces() throws Exception {
        // Three sources of values, the second absent. "host" comes from the third.
        StringInterpolation interpolation = new StringInterpolation(
                new JSONObject("{\"user\":{\"name\":\"Bo\"},\"n\":5}"), null,
                new JSONObject("{\"host\":\"h\"}"));
        // Both {name} and {user.name} resolve to "Bo", so nested keys answer to their last segment
        // as well as to their dotted path.
        assertEquals("http://h/Bo/Bo", interpolation.interpolateString("http://{host}/{name}/{user.name}"));
        // Numbers are not substituted; an unknown escaped key loses one pair of braces.
        assertEquals("{n} {other}", interpolation.interpolateString("{n} {{other}}"));
    }

    @Test
    public void hashesAreLowercaseHex() throws Exception {
        // Each byte gives two lowercase hex digits, with leading zeros kept: 0x0A gives "0a" and
        // 0xFF gives "ff".
        assertEquals("0aff", Conversion.convertStringToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Conversion.hash("abc", "MD5"));
        File file = File.createTempFile("hash", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // A file with the same bytes as the string gives the same digest.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Conversion.hash(file, "MD5"));
        // A missing file gives null rather than an exception.
        assertNull(Conversion.hash(new File(file.getPath() + ".missing"), "MD5"));
        // An unknown digest algorithm also gives null.
        assertNull(Conversion.hash(file, "NO-SUCH-DIGEST"));
    }
}
