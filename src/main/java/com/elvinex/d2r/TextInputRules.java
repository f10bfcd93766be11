package com.elvinex.d2r;

/**
 * Rules for the game's text input dialog. normalize() must be idempotent: the dialog runs it
 * on every edit until the text stops changing.
 */
final class TextInputRules {
    private TextInputRules() { }

    /**
     * Numbers (numericMax >= 0): digits only, no leading zeros, at most numericMax. Text: any
     * space or line break becomes a space and control chars go. Names also lose leading and
     * repeated spaces; a trailing space stays so the next word can be typed. Then the text is cut
     * to maxChars (0 or less = no cap) without splitting a surrogate pair.
     */
    static String normalize(String text, int maxChars, boolean nameRule, int numericMax) {
        if (text == null) text = "";
        StringBuilder b = new StringBuilder(text.length());
        if (numericMax >= 0) {
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if (ch < '0' || ch > '9') continue;
                if (b.length() == 1 && b.charAt(0) == '0') b.setLength(0);
                b.append(ch);
            }
            if (maxChars > 0 && b.length() > maxChars) b.setLength(maxChars);
            // Compared as text, by length first, so a long value cannot overflow.
            String max = String.valueOf(numericMax), s = b.toString();
            return s.length() > max.length() || s.length() == max.length() && s.compareTo(max) > 0 ? max : s;
        }
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isWhitespace(ch) || Character.isSpaceChar(ch)) ch = ' ';
            else if (Character.isISOControl(ch)) continue;
            if (nameRule && ch == ' ' && (b.length() == 0 || b.charAt(b.length() - 1) == ' ')) continue;
            b.append(ch);
        }
        if (maxChars > 0 && b.length() > maxChars) {
            int n = maxChars;
            if (Character.isHighSurrogate(b.charAt(n - 1)) && Character.isLowSurrogate(b.charAt(n))) n--;
            b.setLength(n);
        }
        return b.toString();
    }

    /** 0 ok (a blank name is allowed: the game picks one), 1 too short, 2 space at an edge. */
    static int nameError(String name) {
        if (name == null) return 0;
        String t = name.trim();
        if (t.isEmpty()) return 0;
        if (t.codePointCount(0, t.length()) < 2) return 1;
        return t.equals(name) ? 0 : 2;
    }
}
