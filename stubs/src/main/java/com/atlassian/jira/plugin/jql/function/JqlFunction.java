// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.List;

/** Stand-in for the host's JqlFunction (the issue-tracker host is served by no registry): a function usable as a JQL operand, as in "issue in f(a, b)". */
public interface JqlFunction {
    /** Called once by the host with the function's module before any use. */
    void init(JqlFunctionModuleDescriptor moduleDescriptor);

    /** Errors in the call (arguments); an empty set when it is valid. */
    MessageSet validate(ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause);

    /** The values the call stands for. */
    List<QueryLiteral> getValues(QueryCreationContext queryCreationContext, FunctionOperand operand, TerminalClause terminalClause);

    int getMinimumNumberOfExpectedArguments();

    /** The name JQL calls it by. */
    String getFunctionName();

    /** Whether it gives a list (used with in / not in) rather than one value. */
    boolean isList();

    JiraDataType getDataType();
}
