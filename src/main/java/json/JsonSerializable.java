/*
 * Lets a value supply its own JSON text, which valueToString inserts unquoted when non-null.
 */
package json;

public interface JsonSerializable {
	String toJsonString();
}
