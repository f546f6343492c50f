/*
 * Scales the Levenshtein edit distance by the longer string's length, giving a distance from 0
 * (equal) to 1, and a similarity that is its complement.
 */
package com.zennera.skyAnalytics.skyID.utils.stringsimilarity;

import java.io.Serializable;

public class NormalizedLevenshtein implements Serializable {
	
	private final Levenshtein levenshtein = new Levenshtein();

	public final double distance(String s1, String s2) {
        if (s1 == null) {
            throw new NullPointerException("s1 must not be null");
        }

        if (s2 == null) {
            throw new NullPointerException("s2 must not be null");
        }

        if (s1.equals(s2)) {
            return 0;
        }

        // The edit distance never exceeds the longer length, so dividing by it keeps the result
        // within 0 to 1.
        int maxLen = Math.max(s1.length(), s2.length());

        // two empty strings -> 0.0 distance
        if (maxLen == 0) {
            return 0f;
        }

        double distance = levenshtein.distance(s1, s2);
        // Example: "kitten" and "sitting" have edit distance 3 and maxLen 7, giving 3/7 ≈ 0.43.
        return distance / maxLen;
    }

    public final double similarity(String s1, String s2) {
        // For the example above, the similarity is 1 - 0.43 ≈ 0.57.
        return 1.0 - distance(s1, s2);
    }
}
