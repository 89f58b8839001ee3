package app.util;

import java.io.Serializable;

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 */
public final class Pair<A, B> implements Serializable {

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Returns the first value.
	 */
	public final A getFirst() {
		return first;
	}

	/**
	 * Returns the second value.
	 */
	public final B getSecond() {
		return second;
	}

	// destructuring accessors, same values as getFirst() and getSecond()
	public final A component1() {
		return first;
	}

	public final B component2() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof Pair) {
				Pair<?, ?> other = (Pair<?, ?>) o;
				// Components are compared null-safely: two null components count as equal, and a
				// null never equals a non-null.
				if ((first == null ? other.first == null : first.equals(other.first))
						&& (second == null ? other.second == null : second.equals(other.second))) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash is 31 × hash(first) + hash(second), with null counting as 0. This matches
		// equals.
		int result = (first != null ? first.hashCode() : 0) * 31;
		return result + (second != null ? second.hashCode() : 0);
	}

	/**
	 * Returns string representation of the pair including its first and second values.
	 */
	@Override
	public String toString() {
		// Null components print as "null", for example "(a, null)".
		return "(" + first + ", " + second + ")";
	}
}
