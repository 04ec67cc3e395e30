package json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonTest {
    @Test
    public void anArraySeparatesItsElementsWithCommas() {
        JsonArray array = new JsonArray();
        array.items.addElement(Integer.valueOf(1));
        array.items.addElement(Integer.valueOf(2));
        array.items.addElement("three");
        assertEquals("[1,2,\"three\"]", array.toString());
    }

    @Test
    public void floatsAndDoublesAreBareNumbers() {
        assertEquals("2.5", JsonObject.valueToString(Double.valueOf(2.5)));
        assertEquals("3", JsonObject.valueToString(Double.valueOf(3.0)));
        assertEquals("0.25", JsonObject.valueToString(Float.valueOf(0.25f)));
    }

    @Test
    public void controlCharactersInAStringAreEscaped() {
        assertEquals("\"a\\tb\\nc\\u0001\"", JsonObject.valueToString("a\tb\nc\u0001"));
    }
}
