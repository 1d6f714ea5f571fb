// Stands in for the issue-tracker host (served by no registry); see the note on the type below.
package com.atlassian.query.operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Stand-in for the host's MultiValueOperand (the issue-tracker host is served by no registry): a list of operands, as in "in (a, b)". */
public final class MultiValueOperand implements Operand {
    public static final String OPERAND_NAME = "MultiValueOperand";

    private final List<Operand> values;

    public MultiValueOperand(List<? extends Operand> values) {
        this.values = Collections.unmodifiableList(new ArrayList<Operand>(values));
    }

    public MultiValueOperand(String... values) {
        List<Operand> list = new ArrayList<Operand>();
        for (String value : values) {
            list.add(new SingleValueOperand(value));
        }
        this.values = Collections.unmodifiableList(list);
    }

    public MultiValueOperand(Long... values) {
        List<Operand> list = new ArrayList<Operand>();
        for (Long value : values) {
            list.add(new SingleValueOperand(value));
        }
        this.values = Collections.unmodifiableList(list);
    }

    public List<Operand> getValues() {
        return values;
    }

    public String getName() {
        return OPERAND_NAME;
    }

    public String getDisplayString() {
        return values.stream().map(Operand::getDisplayString).collect(Collectors.joining(", ", "(", ")"));
    }

    @Override
    public String toString() {
        return getDisplayString();
    }
}
