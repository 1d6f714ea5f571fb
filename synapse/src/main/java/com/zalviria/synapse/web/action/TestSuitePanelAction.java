/*
 * Backs two popup panels for test suites. One lists the suites a test case or suite can be linked
 * to, and the other loads a suite together with its whole sub-suite tree for cloning. The setters
 * fill the request fields, a do method fills testSuites, testCaseSuites or cloneTestSuite together
 * with contextPath, and the getters expose them. getProjects supplies project choices filtered by
 * the project mapping in SynapseConfig.
 */
package com.zalviria.synapse.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This class is used to manage the test suite panel.
 * It lists the test suites available for linking and the suite tree to clone.
 * 
 */
public class TestSuitePanelAction extends JiraWebActionSupport {
	private static final long serialVersionUID = -4041444837808437432L;
	private Long tcIssueId;
	private Long projectId;
	private Integer sourceTestSuiteId;
	private String sourceTestSuiteName;
	private String sourcePage;
	private String treeId;
	
	private List<TestSuiteOutputBean> testSuites;
	/**
	 * Starts empty and gains only the IDs of suites the test case already belongs to, so it stays
	 * empty on the suite-page path.
	 */
	private List<Integer> testCaseSuites = new ArrayList<Integer>();
	private TestSuiteOutputBean cloneTestSuite;

	private final TestSuiteService testSuiteService;
	private String contextPath;
	private SynapseConfig synapseConfig;

	private static final Logger log = Logger
			.getLogger(TestSuitePanelAction.class);

	public TestSuitePanelAction(TestSuiteService testSuiteService,SynapseConfig synapseConfig) {
		this.testSuiteService = testSuiteService;
		this.synapseConfig = synapseConfig;
	}

	public String doShowLinkTestSuiteInPanel() {
		if (log.isDebugEnabled())
			log.debug("Retrieving list of testsuites to link from a testsuite panel for testcase with Id :"
					+ tcIssueId);

		try {
			// The three suite-page sources, matched ignoring case, list the root suites for
			// projectId. Any other sourcePage, null included, lists suites by tcIssueId instead.
			if ("TEST_SUITE_MAIN_PAGE".equalsIgnoreCase(sourcePage)
					|| "TEST_SUITE_TREE_PAGE".equalsIgnoreCase(sourcePage)
					|| "TEST_SUITE_TREE_PAGE_MENU_MOVE_COPY".equalsIgnoreCase(sourcePage)) {
				// The source suite's name is looked up only for a positive id; null or zero leaves
				// sourceTestSuiteName unset.
				if (sourceTestSuiteId != null && sourceTestSuiteId > 0) {
					TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(sourceTestSuiteId);
					if (testSuiteBean != null)
						setSourceTestSuiteName(testSuiteBean.getName());
				}

				// from test suite main page and tree page
				testSuites = testSuiteService
						.getRootTestSuitesByState(projectId, true);	
			} else {
				// from any other page, based on the test case
				testSuites = testSuiteService
						.getTestSuitesForTestCase(tcIssueId);
				// to get the testsuites added in test case.
				List<TestSuiteOutputBean> lTestCaseSuites = testSuiteService
						.getTestSuitesInTestCase(tcIssueId);
				if (lTestCaseSuites != null && lTestCaseSuites.size() > 0) {
					for (TestSuiteOutputBean lTestCaseSuite : lTestCaseSuites) {
						testCaseSuites.add(lTestCaseSuite.getID());
					}
				}
			}
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
		}
		// contextPath is set after the try block, so it is filled on both branches and after a
		// logged failure.
		HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		return "success";
	}

	public String doShowCloneTestCasesPanel() {
		if (log.isDebugEnabled()) {
			log.debug("Disaplaying sub Test suites of " + sourceTestSuiteId
					+ " in the popup.");
		}
		try {
			// Only the clone menu source loads a tree. For any other sourcePage or a non-positive
			// id, cloneTestSuite stays null and success is still returned.
			if ("TEST_SUITE_TREE_PAGE_MENU_CLONE".equalsIgnoreCase(sourcePage)) {
				if (sourceTestSuiteId != null && sourceTestSuiteId > 0) {
					cloneTestSuite = testSuiteService.getTestSuite(sourceTestSuiteId);
					getTestSuiteBeanComplete(cloneTestSuite);
				}
			} 
		} catch (InvalidDataException e) {
			log.debug(e.getMessage(), e);
			log.error(e.getMessage());
			return "error";
		}
		HttpServletRequest request = ExecutingHttpRequest.get();
		contextPath = request.getContextPath();
		return "success";
	}
	/**
	 * Compute the entire test suite bean. This is useful for generating the complete
	 * tree of the test suite bean.
	 * @param tSuite
	 * @throws InvalidDataException
	 */
	private void getTestSuiteBeanComplete(TestSuiteOutputBean tSuite) throws InvalidDataException {
		// The walk is depth-first: each child suite is fetched by member id and completed before
		// it is added. For suite A with child B and grandchild C, C is attached to B first and
		// then B to A. Children keep the order of getTestSuiteTypeMembers, and a suite with no
		// members gets an empty list.
		List<TestSuiteOutputBean> tSuiteBeans = new ArrayList<TestSuiteOutputBean>();
		if (tSuite.getTestSuiteTypeMembers() != null)
			for (TestSuiteMemberOutputBean memberOutputBean : tSuite
					.getTestSuiteTypeMembers()) {
				TestSuiteOutputBean outputBean = testSuiteService.getTestSuite(memberOutputBean.getMemberId().intValue());
				getTestSuiteBeanComplete(outputBean);
				tSuiteBeans.add(outputBean);
		}
		tSuite.setTestSuiteComplete(tSuiteBeans);
	}
	/**
	 * This method will return the mapped projects based on "synapse.config.project.mapping" configuration Key.
	 * The configuration key stores the project ids of the mapped projects; without a mapping,
	 * or when it contains "-1", all projects are returned.
	 */
	public List<Project> getProjects() {
		List<Project> mappedProjects = new ArrayList<Project>();
		List<Project> allProjects = ComponentAccessor.getProjectManager()
				.getProjectObjects();
		List<String> mappedProjectIds = synapseConfig
				.getPropertyValues("synapse.config.project.mapping");
		// Besides a missing mapping and the -1 entry, an entry equal to the key name itself also
		// returns every project.
		if (mappedProjectIds == null
				|| mappedProjectIds.contains("-1")
				|| mappedProjectIds.contains("synapse.config.project.mapping"))
			return allProjects;
		// Otherwise a project is kept, in ProjectManager order, when its numeric id as text is
		// listed. With mapping 10000 and 10002, projects 10000, 10001 and 10002 yield 10000 and
		// 10002.
		if (allProjects != null && mappedProjectIds != null) {
			for (Project project : allProjects) {
				if (mappedProjectIds.contains(String.valueOf(project.getId())))
					mappedProjects.add(project);
			}
		}
		return mappedProjects;
	}
	// Getters and Setters
	public Long getTcIssueId() {
		return tcIssueId;
	}

	public void setTcIssueId(Long tcIssueId) {
		this.tcIssueId = tcIssueId;
	}

	public List<TestSuiteOutputBean> getTestSuites() {
		return testSuites;
	}

	public void setTestSuites(List<TestSuiteOutputBean> testSuites) {
		this.testSuites = testSuites;
	}

	public List<Integer> getTestCaseSuites() {
		return testCaseSuites;
	}

	public void setTestCaseSuites(List<Integer> testCaseSuites) {
		this.testCaseSuites = testCaseSuites;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getSourcePage() {
		return sourcePage;
	}

	public void setSourcePage(String sourcePage) {
		this.sourcePage = sourcePage;
	}

	public Integer getSourceTestSuiteId() {
		return sourceTestSuiteId;
	}

	public void setSourceTestSuiteId(Integer sourceTestSuiteId) {
		this.sourceTestSuiteId = sourceTestSuiteId;
	}

	public String getSourceTestSuiteName() {
		return sourceTestSuiteName;
	}

	public void setSourceTestSuiteName(String sourceTestSuiteName) {
		this.sourceTestSuiteName = sourceTestSuiteName;
	}

	public TestSuiteOutputBean getCloneTestSuite() {
		return cloneTestSuite;
	}

	public void setCloneTestSuite(TestSuiteOutputBean cloneTestSuite) {
		this.cloneTestSuite = cloneTestSuite;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getTreeId() {
		return treeId;
	}

	public void setTreeId(String treeId) {
		this.treeId = treeId;
	}

}
