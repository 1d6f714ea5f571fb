// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;

/** Stand-in for the host's NumberOfArgumentsValidator (the issue-tracker host is served by no registry): checks a function's argument count. */
public class NumberOfArgumentsValidator {
    private final int minExpected;
    private final int maxExpected;
    private final I18nHelper i18n;

    public NumberOfArgumentsValidator(int expected, I18nHelper i18n) {
        this(expected, expected, i18n);
    }

    public NumberOfArgumentsValidator(int minExpected, int maxExpected, I18nHelper i18n) {
        this.minExpected = minExpected;
        this.maxExpected = maxExpected;
        this.i18n = i18n;
    }

    public MessageSet validate(FunctionOperand operand) {
        MessageSet messages = new MessageSetImpl();
        int count = operand.getArgs().size();
        if (count < minExpected || count > maxExpected) {
            if (minExpected == maxExpected) {
                messages.addErrorMessage(i18n.getText("jira.jql.function.arg.incorrect.exact",
                        operand.getName(), String.valueOf(minExpected), String.valueOf(count)));
            } else {
                messages.addErrorMessage(i18n.getText("jira.jql.function.arg.incorrect.range",
                        operand.getName(), String.valueOf(minExpected), String.valueOf(maxExpected), String.valueOf(count)));
            }
        }
        return messages;
    }
}
