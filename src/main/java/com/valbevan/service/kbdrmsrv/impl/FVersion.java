package com.valbevan.service.kbdrmsrv.impl;

/**
 * A dotted version such as "1.10". Parts compare as numbers from the left; a missing part, or one
 * that is not a number, counts as 0.
 */
public class FVersion {
    private final int[] m_Parts;

    public FVersion(String version) {
        m_Parts = parse(version);
    }

    public boolean isLargeThan(String other) {
        int[] otherParts = parse(other);
        for (int i = 0; i < Math.max(m_Parts.length, otherParts.length); ++i) {
            int mine = i < m_Parts.length ? m_Parts[i] : 0;
            int theirs = i < otherParts.length ? otherParts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }

    private static int[] parse(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }
}
