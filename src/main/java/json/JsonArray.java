/*
 * Holds a Vector of values and writes them as a JSON array, formatting each element with
 * JsonObject.valueToString; toString returns null if formatting throws.
 */
package json;

import app2.AppHost;

import java.util.Vector;

public final class JsonArray extends AppHost {

	public Vector items;

	public JsonArray() {
		this.items = new Vector();
	}

	private String join(String separator) {
		int size = this.items.size();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				buffer.append(separator);
			}
			// Elements are joined with commas and no spaces, so items 1 and "a" give [1,"a"].
			buffer.append(JsonObject.valueToString(this.items.elementAt(i)));
		}
		return buffer.toString();
	}

	public final String toString() {
		String result = null;
		try {
			return new StringBuilder(String.valueOf('[')).append(join(",")).append(']').toString();
		} catch (Exception e) {
			return result;
		}
	}

}
