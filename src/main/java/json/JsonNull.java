/*
 * Stands for JSON null: it equals null and itself, clone returns the same instance, and it prints
 * as null.
 */
package json;

public final class JsonNull {

	@Override
	protected final Object clone() {
		return this;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj == this) {
			return true;
		}
		return false;
	}

	@Override
	public final String toString() {
		return "null";
	}

}
