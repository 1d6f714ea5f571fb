/*
 * Implementation class that Active Objects uses for TestRunIteration; it replaces getTestRunSteps
 * with a query for steps whose iteration column matches this entity's ID, in ascending ID order.
 */
package com.zalviria.synapse.ao;

import java.sql.SQLException;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class TestRunIterationImpl {

    private final static Logger log = Logger.getLogger(TestRunIterationImpl.class); 
    private TestRunIteration testRunIteration;

    public TestRunIterationImpl(TestRunIteration entity) {
        this.testRunIteration = entity;
    }

    public TestRunStep[] getTestRunSteps() {
        try {           
            // Steps with ids 12, 10 and 11 under this iteration come back as 10, 11, 12.
            return testRunIteration.getEntityManager().find(TestRunStep.class, 
                Query.select()
                    .where("TEST_RUN_ITERATION_ID = ?", testRunIteration.getID())
                    .order(" ID ASC ")
            );
        } catch (SQLException e) { 
            // On SQLException the error is logged and null is returned instead of an array.
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return null;
    }
}
