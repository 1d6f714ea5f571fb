/*
 * Implementation class that Active Objects routes TestRun calls to; it replaces the default
 * getTestRunIterations lookup with an explicit query, sorted by ID, through the entity's own
 * EntityManager.
 */
package com.zalviria.synapse.ao;

import java.sql.SQLException;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class TestRunImpl {

    private final static Logger log = Logger.getLogger(TestRunImpl.class); 
    private TestRun  testRun;

    /**
     * Active Objects constructs this with the entity it serves, and the reference is kept for
     * queries.
     */
    public TestRunImpl(TestRun entity) {
        this.testRun = entity;
    }

    public TestRunIteration[] getTestRunIterations() {
        try {           
            // Iterations come back in ascending ID order: ids 7, 3 and 9 are returned as 3, 7, 9.
            return testRun.getEntityManager().find(TestRunIteration.class, 
                Query.select()
                    .where(" TEST_RUN_ID = ? ", testRun.getID())
                    .order("ID ASC")
            );
        } catch (SQLException e) { 
            // The stack trace is logged at debug and only the message at error, then the method
            // returns null, so callers must handle null as well as an empty array.
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
        }
        return null;
    }
}
