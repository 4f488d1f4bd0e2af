// Stand-in for the Cosmic platform's kd.bos.algo (DataSet engine), written for this project: the expression
// language of filter, addField, select and the group functions. Parsed against a RowMeta (field names bound to
// positions; an unknown one throws), evaluated per row.
package kd.bos.algo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Expr {
    interface Node {
        Object eval(Object[] row);
    }

    /** A select item: the expression and its output name. */
    record Item(Node node, String name) {
    }

    /** The literal null: "x = null" and "x != null" / "x <> null" written with it test for null. */
    private static final Node NULL = r -> null;
    private static final Set<String> CMP = Set.of("=", "!=", "<>", "<", "<=", ">", ">=");

    private Expr() {
    }

    static Node parse(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Node n = p.expr();
        p.expectEnd();
        return n;
    }

    /** "expr [alias]"; without alias the name is the item text, trimmed. */
    static Item parseItem(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Node n = p.expr();
        String name = text.trim();
        if (p.peek().kind == 'i' && p.toks.get(p.pos + 1).kind == 'e') {
            name = p.next().text;
        }
        p.expectEnd();
        return new Item(n, name);
    }

    /** Splits a list at the commas outside parentheses and quotes; blank parts are dropped. */
    static List<String> split(String list) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && (c == '(' || c == ')')) {
                depth += c == '(' ? 1 : -1;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(list.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(list.substring(start));
        parts.removeIf(s -> s.isBlank());
        return parts;
    }

    static boolean truth(Object v) { return Boolean.TRUE.equals(v); }

    /** A token; kind 'n' number, 's' string, 'i' identifier or keyword, 'o' operator, 'e' end. */
    private record Tok(char kind, String text, Object value) {
    }

    private static List<Tok> tokenize(String s) {
        List<Tok> toks = new ArrayList<>();
        int n = s.length();
        for (int i = 0; i < n;) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') { // '' inside a string is a quote
                StringBuilder b = new StringBuilder();
                for (i++; i < n && (s.charAt(i) != '\'' || (i + 1 < n && s.charAt(i + 1) == '\'')); i++) {
                    b.append(s.charAt(i));
                    i += s.charAt(i) == '\'' ? 1 : 0;
                }
                if (i++ >= n) { throw new IllegalArgumentException("Unclosed string in expression: " + s); }
                toks.add(new Tok('s', s.substring(start, i), b.toString()));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String t = s.substring(start, i);
                Object v = t.contains(".") || t.length() > 18 ? new BigDecimal(t) : (Object) Long.valueOf(t);
                toks.add(new Tok('n', t, v));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                toks.add(new Tok('i', s.substring(start, i), null));
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (Set.of("<=", ">=", "<>", "!=").contains(two)) {
                    i += 2;
                } else if ("=<>+-(),".indexOf(c) >= 0) {
                    i++;
                } else {
                    throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
                }
                toks.add(new Tok('o', s.substring(start, i), null));
            }
        }
        toks.add(new Tok('e', "end", null));
        return toks;
    }

    /** Recursive descent: or > and > comparison > + - > unary minus > primary. */
    private static final class Parser {
        final String src;
        final RowMeta meta;
        final List<Tok> toks;
        int pos;

        Parser(String src, RowMeta meta) {
            this.src = src;
            this.meta = meta;
            this.toks = tokenize(src);
        }

        Tok peek() { return toks.get(pos); }

        Tok next() { return toks.get(pos < toks.size() - 1 ? pos++ : pos); }

        /** Whether the token `ahead` places on is the keyword (any case) or operator w. */
        boolean is(int ahead, String w) {
            Tok t = toks.get(Math.min(pos + ahead, toks.size() - 1));
            return t.kind == 'i' ? t.text.equalsIgnoreCase(w) : t.kind == 'o' && t.text.equals(w);
        }

        boolean accept(String w) {
            boolean yes = is(0, w);
            pos += yes ? 1 : 0;
            return yes;
        }

        void expect(String w) {
            if (!accept(w)) {
                throw error("expected '" + w + "'");
            }
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " (at '" + peek().text + "') in expression: " + src);
        }

        Node expr() {
            Node l = and();
            while (accept("or")) {
                Node a = l, b = and();
                l = r -> truth(a.eval(r)) || truth(b.eval(r));
            }
            return l;
        }

        Node and() {
            Node l = comparison();
            while (accept("and")) {
                Node a = l, b = comparison();
                l = r -> truth(a.eval(r)) && truth(b.eval(r));
            }
            return l;
        }

        Node comparison() {
            Node l = additive();
            if (peek().kind == 'o' && CMP.contains(peek().text)) {
                String op = next().text;
                return compare(op, l, additive());
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return r -> (l.eval(r) == null) != neg;
            }
            if (accept("like")) {
                Node pat = additive();
                return r -> {
                    Object v = l.eval(r), p = pat.eval(r);
                    return v != null && p != null && Values.like(Values.text(v), Values.text(p));
                };
            }
            if (accept("in")) {
                List<Node> items = args();
                return r -> {
                    Object v = l.eval(r);
                    return v != null && items.stream().map(it -> it.eval(r))
                        .anyMatch(w -> w != null && Values.compare(v, w) == 0);
                };
            }
            return l;
        }

        Node compare(String op, Node l, Node rt) {
            boolean eq = op.equals("=");
            if ((eq || op.equals("!=") || op.equals("<>")) && (l == NULL || rt == NULL)) {
                Node other = l == NULL ? rt : l;
                return r -> (other.eval(r) == null) == eq;
            }
            return r -> {
                Object a = l.eval(r), b = rt.eval(r);
                if (a == null || b == null) { return false; }
                int c = Values.compare(a, b);
                return switch (op) {
                    case "<" -> c < 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    case ">=" -> c >= 0;
                    case "!=", "<>" -> c != 0;
                    default -> c == 0;
                };
            };
        }

        /** operand (+|- operand)*, left to right. */
        Node additive() {
            Node l = unary();
            while (is(0, "+") || is(0, "-")) {
                char op = next().text.charAt(0);
                Node a = l, b = unary();
                l = r -> arith(op, a.eval(r), b.eval(r));
            }
            return l;
        }

        Node unary() {
            if (accept("-")) {
                Node a = unary();
                return r -> arith('-', 0L, a.eval(r));
            }
            return primary();
        }

        Node primary() {
            Tok t = next();
            if (t.kind == 'n' || t.kind == 's') { return r -> t.value; }
            if (t.kind == 'o' && t.text.equals("(")) {
                Node n = expr();
                expect(")");
                return n;
            }
            if (t.kind != 'i') {
                pos -= t.kind == 'e' ? 0 : 1;
                throw error("unexpected token");
            }
            switch (t.text.toLowerCase(Locale.ROOT)) {
                case "null": return NULL;
                case "true": return r -> Boolean.TRUE;
                case "false": return r -> Boolean.FALSE;
                case "case": return caseWhen();
                default: break;
            }
            if (is(0, "(")) {
                return function(t.text.toLowerCase(Locale.ROOT));
            }
            if (meta.find(t.text) < 0) {
                throw new IllegalArgumentException("No field '" + t.text + "' in " + meta + ", in expression: " + src);
            }
            int idx = meta.find(t.text);
            return r -> r[idx];
        }

        /** case when c then v ... [else e] end, or case x when v then r ... [else e] end (when null matches null). */
        Node caseWhen() {
            Node subject = is(0, "when") ? null : expr();
            List<Node[]> arms = new ArrayList<>();
            while (accept("when")) {
                Node w = expr();
                expect("then");
                arms.add(new Node[] {w, expr()});
            }
            if (arms.isEmpty()) {
                throw error("expected 'when'");
            }
            Node otherwise = accept("else") ? expr() : NULL;
            expect("end");
            return r -> {
                Object x = subject == null ? null : subject.eval(r);
                for (Node[] arm : arms) {
                    Object w = arm[0].eval(r);
                    boolean hit = subject == null ? truth(w)
                        : w == null ? x == null : x != null && Values.compare(x, w) == 0;
                    if (hit) { return arm[1].eval(r); }
                }
                return otherwise.eval(r);
            };
        }

        /** "(a, b, ...)" */
        List<Node> args() {
            expect("(");
            List<Node> args = new ArrayList<>();
            if (!is(0, ")")) {
                do {
                    args.add(expr());
                } while (accept(","));
            }
            expect(")");
            return args;
        }

        Node function(String name) {
            if (name.equals("cast")) {
                expect("(");
                Node x = expr();
                expect("as");
                expect("string");
                expect(")");
                return r -> Values.text(x.eval(r));
            }
            int want = switch (name) {
                case "to_char" -> 2;
                case "replace" -> 3;
                case "len" -> 1;
                default -> throw error("unknown function '" + name + "'");
            };
            List<Node> a = args();
            if (a.size() != want) {
                throw error(name + " takes " + want + " argument(s)");
            }
            return switch (name) {
                case "to_char" -> r -> { // a date formatted with a Java date pattern; a non-date as its text
                    Object v = a.get(0).eval(r);
                    Date d = Values.toDate(v);
                    return d == null ? Values.text(v) : new SimpleDateFormat(Values.text(a.get(1).eval(r))).format(d);
                };
                case "replace" -> r -> {
                    String s = Values.text(a.get(0).eval(r)), from = Values.text(a.get(1).eval(r));
                    String to = Values.text(a.get(2).eval(r));
                    return s == null || from == null || from.isEmpty() ? s : s.replace(from, to == null ? "" : to);
                };
                default -> r -> {
                    String s = Values.text(a.get(0).eval(r));
                    return s == null ? null : (Object) (long) s.length();
                };
            };
        }
    }

    /** + - : a null operand gives null; whole numbers stay Long; else BigDecimal. */
    private static Object arith(char op, Object x, Object y) {
        if (x == null || y == null) { return null; }
        if (Values.integral(x) && Values.integral(y)) {
            long p = ((Number) x).longValue(), q = ((Number) y).longValue();
            return op == '+' ? Math.addExact(p, q) : Math.subtractExact(p, q);
        }
        BigDecimal a = Values.number(x), b = Values.number(y);
        return op == '+' ? a.add(b) : a.subtract(b);
    }
}
