/*
 * Turns filter text into a Filter by recursive descent over one Cursor per call. or() joins and()
 * results split at commas, and() joins primary() results split at semicolons, and primary() either
 * recurses into a parenthesized or() or reads one comparison. A comparison reads a selector, an
 * operator and then a value or a parenthesized list, and passes them to the matching Filter
 * factory. parse() then requires the whole input to be used up. Every error is an
 * IllegalArgumentException that carries the cursor position and the full input.
 */
package io.ixlatra.appfuse.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parses the text form of a filter, such as {@code name==Ann;age=gt=30,dept.name=in=(A,B)}.
 *
 * <p>{@code ;} joins with AND and binds tighter than {@code ,} (OR); parentheses group. A
 * comparison is a dotted selector, an operator ({@code ==}, {@code !=}, {@code =gt=},
 * {@code =ge=}, {@code =lt=}, {@code =le=}, {@code =in=}, {@code =out=}, {@code =has=},
 * {@code =between=}, {@code =is=}, {@code =isnot=}) and a value: quoted or bare text, or a
 * parenthesized list for {@code =in=}, {@code =out=} and {@code =between=}. Values stay text;
 * {@code null} after {@code =is=} or {@code =isnot=} is the null value. Blank input gives an empty
 * filter. The parser keeps no state, so one instance can be shared.
 */
public class FilterParser {

    /**
     * Keys are the exact symbols; operator() looks up either a two-character symbol or the text
     * from one '=' through the next.
     */
    private static final Map<String, ComparisonOperator> OPERATORS = Map.ofEntries(
            Map.entry("==", ComparisonOperator.EQUAL),
            Map.entry("!=", ComparisonOperator.NOT_EQUAL),
            Map.entry("=gt=", ComparisonOperator.GREATER_THAN),
            Map.entry("=ge=", ComparisonOperator.GREATER_THAN_OR_EQUAL),
            Map.entry("=lt=", ComparisonOperator.LESS_THAN),
            Map.entry("=le=", ComparisonOperator.LESS_THAN_OR_EQUAL),
            Map.entry("=in=", ComparisonOperator.IN),
            Map.entry("=out=", ComparisonOperator.NOT_IN),
            Map.entry("=has=", ComparisonOperator.HAS),
            Map.entry("=between=", ComparisonOperator.BETWEEN),
            Map.entry("=is=", ComparisonOperator.IS),
            Map.entry("=isnot=", ComparisonOperator.IS_NOT));

    /**
     * After the top-level or(), only spaces may remain; "a==1)" fails at position 4 with
     * unexpected ')'.
     */
    public Filter parse(String text) {
        if (text == null || text.isBlank()) {
            return Filter.empty();
        }
        Cursor cursor = new Cursor(text);
        Filter filter = cursor.or();
        cursor.skipSpaces();
        if (!cursor.atEnd()) {
            throw cursor.error("unexpected '" + cursor.peek() + "'");
        }
        return filter;
    }

    private static final class Cursor {
        private final String text;
        private int pos;

        private Cursor(String text) {
            this.text = text;
        }

        private Filter or() {
            List<Filter> parts = new ArrayList<>();
            parts.add(and());
            while (accept(',')) {
                parts.add(and());
            }
            // A single part is returned as it is, so "a==1" does not end up wrapped in a one-child
            // OR.
            return parts.size() == 1 ? parts.get(0) : Filter.empty().or(parts);
        }

        private Filter and() {
            List<Filter> parts = new ArrayList<>();
            parts.add(primary());
            while (accept(';')) {
                parts.add(primary());
            }
            return parts.size() == 1 ? parts.get(0) : Filter.empty().and(parts);
        }

        private Filter primary() {
            if (accept('(')) {
                Filter group = or();
                expect(')');
                return group;
            }
            // Without '(' the item must be a comparison; "(a==1,b==2);c==3" ANDs a grouped OR with
            // c==3.
            return comparison();
        }

        private Filter comparison() {
            String selector = selector();
            ComparisonOperator operator = operator();
            return switch (operator) {
                case IN -> Filter.in(selector, list());
                case NOT_IN -> Filter.notIn(selector, list());
                case BETWEEN -> {
                    List<String> bounds = list();
                    if (bounds.size() != 2) {
                        throw error("=between= takes two values");
                    }
                    yield Filter.between(selector, bounds.get(0), bounds.get(1));
                }
                case IS, IS_NOT -> {
                    String value = value();
                    // The test ignores case and runs after quotes are removed, so both =is=NULL
                    // and =is='null' give the null value.
                    yield Filter.of(selector, operator, "null".equalsIgnoreCase(value) ? null : value);
                }
                default -> Filter.of(selector, operator, value());
            };
        }

        private String selector() {
            skipSpaces();
            int start = pos;
            while (!atEnd() && (Character.isLetterOrDigit(peek()) || peek() == '_' || peek() == '.')) {
                pos++;
            }
            String selector = text.substring(start, pos);
            // The position is reset to the selector's start so the error points there; "a..b" and
            // ".a" are refused.
            if (selector.isEmpty() || selector.startsWith(".") || selector.endsWith(".") || selector.contains("..")) {
                pos = start;
                throw error("expected a selector");
            }
            return selector;
        }

        private ComparisonOperator operator() {
            skipSpaces();
            // These two are checked first because they do not follow the =name= shape.
            if (text.startsWith("==", pos) || text.startsWith("!=", pos)) {
                String symbol = text.substring(pos, pos + 2);
                pos += 2;
                return OPERATORS.get(symbol);
            }
            if (!atEnd() && peek() == '=') {
                int close = text.indexOf('=', pos + 1);
                // For "=gt=5" the lookup key runs from this '=' through the next one, giving
                // "=gt="; an unknown name such as "=foo=" falls through to the error.
                ComparisonOperator operator = close < 0 ? null : OPERATORS.get(text.substring(pos, close + 1));
                if (operator != null) {
                    pos = close + 1;
                    return operator;
                }
            }
            throw error("expected a comparison operator");
        }

        private List<String> list() {
            expect('(');
            List<String> values = new ArrayList<>();
            values.add(value());
            while (accept(',')) {
                values.add(value());
            }
            expect(')');
            return values;
        }

        private String value() {
            skipSpaces();
            if (!atEnd() && (peek() == '"' || peek() == '\'')) {
                char quote = text.charAt(pos++);
                StringBuilder value = new StringBuilder();
                while (!atEnd() && peek() != quote) {
                    char c = text.charAt(pos++);
                    // A backslash takes the next character literally, including the quote; a
                    // backslash at the very end is appended and leads to the unterminated error.
                    if (c == '\\' && !atEnd()) {
                        c = text.charAt(pos++);
                    }
                    value.append(c);
                }
                if (atEnd()) {
                    throw error("unterminated quoted value");
                }
                pos++;
                return value.toString();
            }
            int start = pos;
            // A bare value stops at ; , ( ) a quote or whitespace, so "a==x y" reads "x" and then
            // fails on 'y'.
            while (!atEnd() && ";,()\"'".indexOf(peek()) < 0 && !Character.isWhitespace(peek())) {
                pos++;
            }
            // Reached when the value position holds a delimiter or the end of input, as in "a==;".
            if (start == pos) {
                throw error("expected a value");
            }
            return text.substring(start, pos);
        }

        private boolean accept(char c) {
            skipSpaces();
            if (!atEnd() && peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(peek())) {
                pos++;
            }
        }

        private boolean atEnd() {
            return pos >= text.length();
        }

        private char peek() {
            return text.charAt(pos);
        }

        private IllegalArgumentException error(String problem) {
            // The position shown is the cursor at the time of the error, counted from 0.
            return new IllegalArgumentException("Invalid filter at position " + pos + ": " + problem + " in \"" + text + "\"");
        }
    }
}
