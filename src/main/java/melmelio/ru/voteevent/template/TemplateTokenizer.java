/*
 * Splits template text into a flat list of tokens in one left-to-right pass, moving the shared pos
 * cursor past each construct it recognises. Characters that start no construct collect in a
 * buffer, which is emitted as one TEXT token whenever another token begins or the input ends.
 * Output comes from {{ }} or <~ ~> blocks and comments from <# #> or <- -> blocks. Anything else
 * starting with '<' becomes a start, end or self-closing tag. Malformed input stops with a
 * RuntimeException that shows the nearby text.
 */
package melmelio.ru.voteevent.template;

import java.util.ArrayList;
import java.util.List;

public class TemplateTokenizer {
    private final String input;
    /**
     * Cursor shared by tokenize and its helpers. It is never reset, so a second tokenize call on
     * the same instance returns an empty list.
     */
    private int pos = 0;

    public TemplateTokenizer(String input) {
        this.input = input;
    }

    public List<Token> tokenize() {
        List<Token> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();

        while (pos < input.length()) {
            char c = input.charAt(pos);

            // Branch order matters: each two-character opener is tested before the plain '<'
            // branch, which would otherwise read it as a tag.
            if (c == '{' && lookAhead(1) == '{') {
                flushText(tokens, text);
                // The search starts after the two braces. For "{{ x }}" at pos 0 the close is
                // found at 5, the content is "x" and pos moves to 7.
                int end = findCloseBrace(pos + 2);
                if (end == -1) throw err("Unclosed {{ }} at " + pos);
                String expr = input.substring(pos + 2, end).trim();
                tokens.add(new Token(Type.OUTPUT, expr));
                pos = end + 2;
            } else if (c == '<' && lookAhead(1) == '/') {
                flushText(tokens, text);
                // Unlike the generic tag branch, this search ignores quotes, so the first '>' ends
                // the tag.
                int end = input.indexOf(">", pos + 2);
                if (end == -1) throw err("Unclosed </tag> at " + pos);
                String name = input.substring(pos + 2, end).trim();
                tokens.add(new Token(Type.TAG_END, name));
                pos = end + 1;
            } else if (c == '<' && lookAhead(1) == '~') {
                flushText(tokens, text);
                int end = indexOf("~>", pos + 2);
                if (end == -1) throw err("Unclosed <~ ~> at " + pos);
                String expr = input.substring(pos + 2, end).trim();
                tokens.add(new Token(Type.OUTPUT, expr));
                pos = end + 2;
            } else if (c == '<' && lookAhead(1) == '#') {
                flushText(tokens, text);
                int end = indexOf("#>", pos + 2);
                if (end == -1) throw err("Unclosed <# #> at " + pos);
                // The comment text is dropped and only an empty COMMENT token marks its place. The
                // end is found with a plain search, so quotes inside do not hide "#>".
                tokens.add(new Token(Type.COMMENT, ""));
                pos = end + 2;
            } else if (c == '<' && lookAhead(1) == '-') {
                flushText(tokens, text);
                int end = indexOf("->", pos + 2);
                if (end == -1) throw err("Unclosed <- -> at " + pos);
                tokens.add(new Token(Type.COMMENT, ""));
                pos = end + 2;
            } else if (c == '<') {
                flushText(tokens, text);
                int end = findTagEnd(pos + 1);
                if (end == -1) throw err("Unclosed <tag> at " + pos);
                String raw = input.substring(pos + 1, end).trim();
                // The trim lets "< /p>" end a tag even though the "</" branch missed it. "<br/>"
                // gives SELF_CLOSING "br" and "<p>" gives TAG_START "p".
                if (raw.startsWith("/")) {
                    tokens.add(new Token(Type.TAG_END, raw.substring(1).trim()));
                } else if (raw.endsWith("/")) {
                    tokens.add(new Token(Type.SELF_CLOSING, raw.substring(0, raw.length() - 1).trim()));
                } else {
                    tokens.add(new Token(Type.TAG_START, raw));
                }
                pos = end + 1;
            } else {
                text.append(c);
                pos++;
            }
        }

        flushText(tokens, text);
        return tokens;
    }

    private char lookAhead(int n) {
        // Returns '\0' past the end, so a trailing '<' or '{' is checked without indexing out of
        // range.
        return pos + n < input.length() ? input.charAt(pos + n) : '\0';
    }

    private int indexOf(String s, int start) {
        return input.indexOf(s, start);
    }

    /**
     * Finds the first "}}" that lies outside quotes and outside nested single braces. The loop
     * stops one short of the end so charAt(i + 1) stays in range. In "{{ {a} }}" the inner '{'
     * raises depth, its '}' lowers it, and the later "}}" closes the block.
     */
    private int findCloseBrace(int start) {
        int depth = 0;
        boolean inApos = false, inQuote = false;
        for (int i = start; i < input.length() - 1; i++) {
            char c = input.charAt(i);
            if (c == '\'' && !inQuote) { inApos = !inApos; continue; }
            if (c == '"' && !inApos) { inQuote = !inQuote; continue; }
            if (inApos || inQuote) continue;
            if (c == '{') depth++;
            else if (c == '}' && depth > 0) depth--;
            else if (c == '}' && depth == 0 && input.charAt(i + 1) == '}') return i;
        }
        return -1;
    }

    /**
     * Uses the same quote tracking as findCloseBrace, so in <a t='x>y'> the quoted '>' does not
     * end the tag.
     */
    private int findTagEnd(int start) {
        boolean inApos = false, inQuote = false;
        for (int i = start; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '\'' && !inQuote) { inApos = !inApos; continue; }
            if (c == '"' && !inApos) { inQuote = !inQuote; continue; }
            if (inApos || inQuote) continue;
            if (c == '>') return i;
        }
        return -1;
    }

    /**
     * An empty buffer emits nothing, so adjacent tags produce no TEXT token between them.
     */
    private void flushText(List<Token> tokens, StringBuilder text) {
        if (text.length() > 0) {
            tokens.add(new Token(Type.TEXT, text.toString()));
            text.setLength(0);
        }
    }

    private RuntimeException err(String msg) {
        // Called before pos advances, so the snippet covers up to 20 characters on each side of
        // the opening delimiter.
        return new RuntimeException(msg + " near: ..." +
                input.substring(Math.max(0, pos - 20), Math.min(input.length(), pos + 20)) + "...");
    }

    public enum Type { TEXT, TAG_START, TAG_END, SELF_CLOSING, OUTPUT, COMMENT }

    public static class Token {
        public final Type type;
        public final String content;

        public Token(Type type, String content) {
            this.type = type;
            this.content = content;
        }
    }
}
