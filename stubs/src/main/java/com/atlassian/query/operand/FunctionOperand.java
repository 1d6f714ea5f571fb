// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's FunctionOperand (the issue-tracker host is served by no registry): a JQL function call with its string arguments. */
public final class FunctionOperand implements Operand {
    private final String name;
    private final List<String> args;

    public FunctionOperand(String name) {
        this(name, Collections.<String>emptyList());
    }

    public FunctionOperand(String name, String... args) {
        this(name, Arrays.asList(args));
    }

    public FunctionOperand(String name, List<String> args) {
        this.name = name;
        this.args = Collections.unmodifiableList(new ArrayList<String>(args));
    }

    public String getName() {
        return name;
    }

    public List<String> getArgs() {
        return args;
    }

    public String getDisplayString() {
        return name + args.stream().map(SingleValueOperand::quote).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
