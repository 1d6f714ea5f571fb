package com.atlassian.jira.util;

/**
 * Stand-in for the host's DelimeterInserter (the issue-tracker host is served by no registry): wraps each place where a word starts
 * with one of the terms (ignoring case) in the prefix and postfix delimiters.
 */
public class DelimeterInserter {
    private final String prefixDelimeter;
    private final String postfixDelimeter;
    private String consideredWhitespace = "";

    public DelimeterInserter(String prefixDelimeter, String postfixDelimeter) {
        this.prefixDelimeter = prefixDelimeter;
        this.postfixDelimeter = postfixDelimeter;
    }

    /** Characters that, besides white space, end a word. */
    public void setConsideredWhitespace(String consideredWhitespace) {
        this.consideredWhitespace = consideredWhitespace == null ? "" : consideredWhitespace;
    }

    public String insert(String text, String[] terms) {
        if (text == null || terms == null || terms.length == 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        int i = 0;
        while (i < text.length()) {
            int length = 0;
            if (i == 0 || isWhitespace(text.charAt(i - 1))) {
                for (String term : terms) {
                    if (term != null && term.length() > length && text.regionMatches(true, i, term, 0, term.length())) {
                        length = term.length();
                    }
                }
            }
            if (length > 0) {
                out.append(prefixDelimeter).append(text, i, i + length).append(postfixDelimeter);
                i += length;
            } else {
                out.append(text.charAt(i++));
            }
        }
        return out.toString();
    }

    private boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || consideredWhitespace.indexOf(c) >= 0;
    }
}
