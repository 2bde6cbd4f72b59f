/*
 * Converts a drawn pattern into a digit string, numbering the 3x3 grid 1 to 9 row by row.
 */
package com.VelriRen.security.chat.lock.lockpattern.widget;

import java.util.List;

/**
 * Pattern helpers.
 */
public class LockPatternUtils {

    /**
     * Each cell as its digit row * 3 + column + 1, in drawing order; null gives "".
     */
    public static String patternToString_1_9(List<LockPatternView.Cell> pattern) {
        if (pattern == null)
            return "";
        // Each cell adds exactly one digit, so the pattern size is the final length.
        StringBuilder sb = new StringBuilder(pattern.size());
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // For example, row 1 and column 2 give 1 * 3 + 2 + 1 = 6, and an empty list gives the
            // same "" as null.
            sb.append(cell.getRow() * 3 + cell.getColumn() + 1);
        }
        return sb.toString();
    }
}
