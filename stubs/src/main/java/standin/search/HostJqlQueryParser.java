// Stands in for the host's JQL parser: JQL text into a Query tree (AND, OR, NOT, parentheses, the
// operators =, !=, ~, !~, <, <=, >, >=, in, not in, is, is not, EMPTY, function operands, ORDER BY).
package standin.search;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

public class HostJqlQueryParser implements JqlQueryParser {

    @Override
    public Query parseQuery(String jql) throws JqlParseException {
        return new Parser(jql == null ? "" : jql).query();
    }

    private static final class Token {
        final String text;
        final boolean quoted;

        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }

        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private static final class Parser {
        private final String jql;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String jql) {
            this.jql = jql;
            tokenize();
        }

        private void tokenize() {
            int i = 0;
            while (i < jql.length()) {
                char c = jql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"' || c == '\'') {
                    StringBuilder value = new StringBuilder();
                    int j = i + 1;
                    while (j < jql.length() && jql.charAt(j) != c) {
                        if (jql.charAt(j) == '\\' && j + 1 < jql.length()) {
                            j++;
                        }
                        value.append(jql.charAt(j++));
                    }
                    if (j >= jql.length()) {
                        throw new JqlParseException("Unterminated string in: " + jql);
                    }
                    tokens.add(new Token(value.toString(), true));
                    i = j + 1;
                } else if ("(),".indexOf(c) >= 0) {
                    tokens.add(new Token(String.valueOf(c), false));
                    i++;
                } else if ("=!~<>".indexOf(c) >= 0) {
                    int j = i + 1;
                    if (j < jql.length() && jql.charAt(j) == '=' || c == '!' && j < jql.length() && jql.charAt(j) == '~') {
                        j++;
                    }
                    tokens.add(new Token(jql.substring(i, j), false));
                    i = j;
                } else {
                    int j = i;
                    while (j < jql.length() && !Character.isWhitespace(jql.charAt(j)) && "(),=!~<>\"'".indexOf(jql.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(new Token(jql.substring(i, j), false));
                    i = j;
                }
            }
        }

        private Token peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean at(String word) {
            Token t = peek();
            return t != null && t.is(word);
        }

        private Token next() {
            if (pos >= tokens.size()) {
                throw new JqlParseException("Unexpected end of query: " + jql);
            }
            return tokens.get(pos++);
        }

        private void expect(String word) {
            Token t = next();
            if (!t.is(word)) {
                throw new JqlParseException("Expected '" + word + "' but found '" + t.text + "' in: " + jql);
            }
        }

        Query query() {
            Clause where = peek() == null || at("order") ? null : or();
            OrderBy order = OrderBy.NO_ORDER;
            if (at("order")) {
                next();
                expect("by");
                List<SearchSort> sorts = new ArrayList<>();
                do {
                    if (at(",")) {
                        next();
                    }
                    String field = next().text;
                    SortOrder direction = null;
                    if (at("asc") || at("desc")) {
                        direction = SortOrder.valueOf(next().text.toUpperCase());
                    }
                    sorts.add(new SearchSort(field, direction));
                } while (at(","));
                order = new OrderBy(sorts);
            }
            if (peek() != null) {
                throw new JqlParseException("Unexpected '" + peek().text + "' in: " + jql);
            }
            return new Query(where, order, jql);
        }

        private Clause or() {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(and());
            while (at("or") || at("||")) {
                next();
                clauses.add(and());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        private Clause and() {
            List<Clause> clauses = new ArrayList<>();
            clauses.add(not());
            while (at("and") || at("&&")) {
                next();
                clauses.add(not());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        private Clause not() {
            if (at("not") || at("!")) {
                next();
                return new NotClause(not());
            }
            if (at("(")) {
                next();
                Clause inner = or();
                expect(")");
                return inner;
            }
            return terminal();
        }

        private Clause terminal() {
            String field = next().text;
            Token op = next();
            Operator operator;
            if (op.is("not")) {
                expect("in");
                operator = Operator.NOT_IN;
            } else if (op.is("is")) {
                operator = Operator.IS;
                if (at("not")) {
                    next();
                    operator = Operator.IS_NOT;
                }
            } else {
                operator = operator(op);
            }
            return new TerminalClause(field, operator, operand());
        }

        private Operator operator(Token op) {
            for (Operator operator : Operator.values()) {
                // The operator must fit in a single token, so multi-word history operators such as
                // was not or was in, and predicates such as after or by, are not parsed here,
                // unlike in host JQL.
                if (op.is(operator.getDisplayString())) {
                    return operator;
                }
            }
            throw new JqlParseException("Unknown operator '" + op.text + "' in: " + jql);
        }

        private Operand operand() {
            if (at("(")) {
                next();
                List<Operand> values = new ArrayList<>();
                while (!at(")")) {
                    values.add(operand());
                    // The comma between list values is optional here, so (a b) is accepted,
                    // whereas host JQL requires commas between list items.
                    if (at(",")) {
                        next();
                    }
                }
                next();
                return new MultiValueOperand(values);
            }
            // Any unquoted word is taken as a value here, reserved words included, whereas host
            // JQL rejects reserved words that are not quoted.
            Token value = next();
            if (value.is("empty") || value.is("null")) {
                return EmptyOperand.EMPTY;
            }
            if (!value.quoted && at("(")) {
                next();
                List<String> args = new ArrayList<>();
                while (!at(")")) {
                    args.add(next().text);
                    if (at(",")) {
                        next();
                    }
                }
                next();
                return new FunctionOperand(value.text, args);
            }
            if (!value.quoted && value.text.matches("-?\\d+")) {
                return new SingleValueOperand(Long.valueOf(value.text));
            }
            return new SingleValueOperand(value.text);
        }
    }
}
