/*
 * Builds a random string of the requested length from digits and ASCII letters.
 */
package app.util3;

import androidx.annotation.RestrictTo;

import java.util.Random;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class RandomStrings {
	/**
	 * Holds 62 characters, and each position picks one with equal chance.
	 */
	private final static String DEFAULT_CHAR_LIST = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * A length of 0 or less gives an empty string; a new Random is created on each call, so
	 * randomString(4) returns four characters, each drawn from the 62.
	 */
	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder();
		Random rand = new Random();
		for (int i = 0; i < length; i++) {
			char c = DEFAULT_CHAR_LIST.charAt(rand.nextInt(DEFAULT_CHAR_LIST.length()));
			builder.append(c);
		}
		return builder.toString();
	}
}
