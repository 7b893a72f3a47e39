/*
 * Exercises the ExceptionCodeParser singleton: loading its bundled asset table, loading a table
 * from an XML stream, letting a caller's map override an entry, and the text given for a code that
 * no table holds.
 */
package com.pax.commonlib.exception;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ExceptionCodeParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void initLoadsTheAssetTable() {
        ExceptionCodeParser parser = ExceptionCodeParser.getInstance();
        // Robolectric's application context is what lets init read the bundled assets.
        parser.init(context);
        assertEquals("Communication error: connect failed", parser.code2String(-131073));
        assertEquals("Communication error: operation cancelled", parser.code2String(-131079));
    }

    @Test
    public void initLoadsAGivenTableAndAMappingOverrides() {
        ExceptionCodeParser parser = ExceptionCodeParser.getInstance();
        // The asserts show the table's codes are read as hex: -20002 becomes -0x20002, which is
        // -131074, and 7F becomes 127.
        String xml = "<list><err code=\"-20002\" message=\"envoi échoué\"/><err code=\"7F\" message=\"custom\"/></list>";
        parser.init(context, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals("envoi échoué", parser.code2String(-131074));
        assertEquals("custom", parser.code2String(127));

        HashMap<Integer, String> map = new HashMap<>();
        map.put(127, "mine");
        // The map is keyed by the int code, and its entry wins over the loaded table's text for
        // 127.
        parser.setExceptionCodeToMsgMapping(map);
        assertEquals("mine", parser.code2String(127));
    }

    @Test
    public void unknownCodeGivesTheFallbackText() {
        // -1 is in neither table loaded above, so the fallback text with the code in brackets is
        // expected.
        assertEquals("Undefined Error Code:(-1)", ExceptionCodeParser.getInstance().code2String(-1));
    }
}
