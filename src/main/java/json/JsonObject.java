/*
 * Writes a Hashtable of keys and values as JSON text. valueToString picks a format by value type
 * and calls the toString of nested JsonObject and JsonArray values, while quote escapes strings
 * and keys.
 */
package json;

import app.audio.IsoDate;
import app2.AppHost;

import java.util.Enumeration;
import java.util.Hashtable;

public final class JsonObject extends AppHost {

	static Boolean TRUE = new Boolean(true);
	static Boolean FALSE = new Boolean(false);
	static Object NULL = new JsonNull();

	private Hashtable map;

	public JsonObject() {
		this.map = new Hashtable();
	}

	static String valueToString(Object obj) {
		// obj.equals(null) is true for a JsonNull, so it also prints as null.
		if (obj == null || obj.equals(null)) {
			return "null";
		} else if (obj instanceof JsonSerializable) {
			Object pay = null;
			try {
				pay = ((JsonSerializable) obj).toJsonString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// A JsonSerializable returning null falls through to the type checks below; its
			// exceptions are rethrown unchecked.
			if (pay instanceof String) {
				return (String) pay;
			}
		}
		String str;
		if ((obj instanceof Byte) || (obj instanceof Short) || (obj instanceof Integer) || (obj instanceof Long)
				|| (obj instanceof Float) || (obj instanceof Double)) {
			str = obj.toString();
			int dot = str.indexOf('.');
			// Only plain decimal text is trimmed: Double 3.0 prints "3.0" and becomes "3", Integer
			// 100 has no dot and keeps its zeros, and 1.0E10 keeps its exponent form.
			if (dot > 0 && str.indexOf('e') < 0 && str.indexOf('E') < 0) {
				// drop trailing zeros and a dangling decimal point
				while (str.endsWith("0")) {
					str = str.substring(0, str.length() - 1);
				}
				if (str.endsWith(".")) {
					str = str.substring(0, str.length() - 1);
				}
			}
		} else if ((obj instanceof Boolean) || (obj instanceof JsonObject) || (obj instanceof JsonArray)) {
			str = obj.toString();
		} else if (obj instanceof IsoDate) {
			str = ((IsoDate) obj).toIsoString().value;
		} else {
			// Any other type, String included, is quoted from its toString.
			str = quote(obj.toString());
		}
		return str;
	}

	private static String quote(String input) {
		if (input == null || input.length() == 0) {
			return "\"\"";
		}
		int length = input.length();
		StringBuffer buffer = new StringBuffer(length + 4);
		buffer.append('\"');
		char c = '\0';
		for (int i = 0; i < length; i++) {
			char charAt = input.charAt(i);
			switch (charAt) {
			case '\b':
				buffer.append("\\b");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\f':
				buffer.append("\\f");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			case '"':
			case '\\':
				buffer.append('\\');
				buffer.append(charAt);
				break;
			case '/':
				// escape "</" sequences
				if (c == '<') {
					buffer.append('\\');
				}
				buffer.append(charAt);
				break;
			default:
				if (charAt < ' ') {
					String hex = new StringBuilder("000").append(Integer
							.toHexString(charAt)).toString();
					buffer.append(new StringBuilder("\\u").append(hex.substring(hex.length() - 4)).toString());
				} else {
					buffer.append(charAt);
				}
				break;
			}
			c = charAt;
		}
		buffer.append('\"');
		return buffer.toString();
	}

	public final String toString() {
		String str;
		try {
			Enumeration keys = this.map.keys();
			StringBuffer buffer = new StringBuffer("{");
			while (keys.hasMoreElements()) {
				// A comma comes before each entry but the first, detected by the buffer holding
				// only the brace; entry order is Hashtable's.
				if (buffer.length() > 1) {
					buffer.append(',');
				}
				Object key = keys.nextElement();
				buffer.append(quote(key.toString()));
				buffer.append(':');
				buffer.append(valueToString(this.map.get(key)));
			}
			buffer.append('}');
			str = buffer.toString();
		} catch (Exception e) {
			str = null;
		}
		return str;
	}

}
