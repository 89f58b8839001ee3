/*
 * Holds a major.minor.patch version packed into one int code, which drives compareTo, equals and
 * hashCode, so two versions are equal exactly when all three parts match.
 */
package app.util;

/**
 * A simple version holder like 1.2.3.
 *
 * This class can be used to check version whether it's improved or not.
 */
public final class Version implements Comparable<Version> {

	public static final Version CURRENT = new Version(1,3,61);

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.code = encode(this.major, this.minor, this.patch);
	}

	private final int major;
	private final int minor;
	private final int patch;
	private final int code;

	/**
	 * Each part must lie in 0..255 or the constructor throws; each takes one byte, so 1.3.61
	 * encodes as 65536 + 768 + 61 = 66365.
	 */
	private final int encode(int major, int minor, int patch) {
		if (!(major >= 0 && major <= 255 && minor >= 0 && minor <= 255 && patch >= 0 && patch <= 255)) {
			throw new IllegalArgumentException("Version components are out of range: " + major + "." + minor + "." + patch);
		}

		// big endian
		return (major << 16) + (minor << 8) + patch;
	}

	@Override
	public int compareTo(Version other) {
		// Codes lie between 0 and 16777215, so the subtraction cannot overflow; callers should use
		// only its sign.
		return this.code - other.code;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		Version other = o instanceof Version ? (Version) o : null;
		return other != null && other.code == code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
