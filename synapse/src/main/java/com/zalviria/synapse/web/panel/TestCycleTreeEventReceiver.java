/*
 * Rebuilds parts of a test-cycle tree on request, by loading suites, members and runs from the
 * services and handing them to TestCycleTreeHelper. When a node is expanded, it is resolved either
 * as a suite member or as a whole test suite, and a parent node plus a subtree one level deeper
 * are built. When a leaf is refreshed, it is rebuilt from its member, with that member's test run
 * attached, under a newly made parent node. Node keys are read by position: key1 as member id,
 * key2 as suite id, key3 as cycle id and key4 as test run id.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestRunService;
import com.zalviria.synapse.service.TestSuiteService;

import org.apache.log4j.Logger;

public class TestCycleTreeEventReceiver extends NonOperationalEventReceiver
{
	private static final Logger log = Logger.getLogger ( TestCycleTreeEventReceiver.class );
	
	private final TestSuiteService testSuiteService;
	private final SynapseConfig synapseConfig;
	private final I18nHelper i18nHelper;
	private final IssueManager issueManager;
	private final PermissionUtil permissionUtil;
	private final TestRunService testRunService;
	
	public TestCycleTreeEventReceiver (final TestSuiteService testSuiteService, final SynapseConfig synapseConfig,	final I18nHelper i18nHelper, 
			final IssueManager issueManager, final TestRunService testRunService, final PermissionUtil permissionUtil)
	{
		// The same tree type and category literals are passed to every helper call below, so they
		// must stay in step with these.
		super ( "grouped-leaves", "test-cycle" );
		this.testSuiteService = testSuiteService;
		this.testRunService = testRunService;
		this.synapseConfig = synapseConfig;
		this.i18nHelper = i18nHelper;
		this.issueManager = issueManager;
		this.permissionUtil = permissionUtil;
	}
	
	@Override
	public TreeNode nodeExpanded(final TreeNode node) throws TreeInvalidDataException 
	{
		log.debug ( "Test Cycle node expanded starts..." );
		
		try
		{
			TestSuiteMemberOutputBean asMember = null;
			// A node whose key1 names no member falls back to key2 through
			// getMemberRepresentation; a null or non-numeric key1 throws NumberFormatException
			// before that fallback is reached.
			asMember = testSuiteService.getMember ( Integer.parseInt ( node.getKey1() ) );
			if ( asMember == null )
				asMember = testSuiteService.getMemberRepresentation ( Integer.parseInt ( node.getKey2() ) );
			
			TreeNode parentNode = null;
			TreeNode treeNode = null;
			if ( asMember != null )
			{
				// A node for the member's own representation is built first so the parent created
				// next has an ancestor to hang from.
				final TestSuiteMemberOutputBean parentToParentMember = testSuiteService.getMemberRepresentation ( asMember.getID() );
				final TreeNode parentToParentNode = TestCycleTreeHelper.createSimplNode ( node.getTreeName(), "grouped-leaves",
						"test-cycle", parentToParentMember, getContextPath(), Integer.parseInt(node.getNodeLevel()),
						synapseConfig, node.getKey3() );
				final int membercount = 0;
				final String cycleId = node.getKey3();
				parentNode = TestCycleTreeHelper.createNode ( node.getTreeName(), "grouped-leaves", "test-cycle",
						parentToParentNode, asMember, getContextPath(), Integer.valueOf(node.getNodeLevel()), synapseConfig, i18nHelper, node.getMode(), 
						membercount, cycleId, testSuiteService );
				
				// Children sit one level below the expanded node, e.g. a node at level 2 yields a
				// subtree built at level 3.
				treeNode = TestCycleTreeHelper.createTree(node.getTreeName(), "grouped-leaves", "test-cycle", parentNode, 
						asMember, getContextPath(), Integer.parseInt(node.getNodeLevel()) + 1, synapseConfig, i18nHelper, 
						node.getMode(), cycleId, null, issueManager, testSuiteService, permissionUtil );
			}
			else
			{
				// With no member found, key2 is read as a test suite id, and the suite becomes a
				// root with its trunk one level deeper.
				final TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite ( Integer.parseInt ( node.getKey2() ) );
				
				final String cycleId = node.getKey3();
				
				parentNode = TestCycleTreeHelper.createRoot( "grouped-leaves", "test-cycle", testSuiteBean, getContextPath(), 
						Integer.parseInt(node.getNodeLevel()), synapseConfig, i18nHelper, node.getMode(), cycleId );
				treeNode = TestCycleTreeHelper.createTrunk(node.getTreeName(), "grouped-leaves", "test-cycle", parentNode, 
						testSuiteBean, getContextPath(), Integer.parseInt ( node.getNodeLevel() ) + 1, synapseConfig, i18nHelper, 
						node.getMode(), cycleId, null, issueManager, testSuiteService, permissionUtil );
			}
			
			// The returned subtree is linked back to the parent built above, not to the node that
			// was passed in.
			treeNode.setParent(parentNode);
			
			return treeNode;
		}
		catch ( final NumberFormatException e )
		{
			// Non-numeric keys or node level are only logged, and the caller receives null rather
			// than an exception.
			log.debug ( e.getMessage(), e );
			log.error ( e.getMessage() );
			return null;
		}
		catch ( final InvalidDataException e ) 
		{
			// Service data errors are rethrown as the tree's own exception type with the same
			// message.
			log.debug ( e.getMessage(), e );
			
			log.error ( e.getMessage() );
			
			throw new TreeInvalidDataException ( e.getMessage() );
		}
	}
	
	@Override
	public TreeItem itemRefreshed(TreeItem treeItem) throws TreeInvalidDataException
	{
		try
		{
			// Only items of type "leaf" are rebuilt; any other item yields null.
			if ( !"leaf".equals(treeItem.getItemType()))
				return null;
			TreeLeaf leaf = null;
			
			final TestSuiteMemberOutputBean member = testSuiteService.getMember ( Integer.valueOf ( treeItem.getKey1() ) );
			if ( member == null )
				return null;
			
			// The run is looked up by key4; a missing run leaves the member without runs, but the
			// leaf is still built.
			final TestRunOutputBean testRun = testRunService.getTestRun( Integer.valueOf(treeItem.getKey4()));
			if ( testRun != null )
			{
				// The logged-in user is set on the run before it is added to the member.
				final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
				testRun.setContextUser(user);
				member.addTestRun( testRun );
			}
			
			// Construct member as a node
			final TestSuiteMemberOutputBean parentAsMember = testSuiteService.getMemberRepresentation ( member.getParentTestSuite().getID() );
			// The parent is placed one level above the leaf, with no ancestor of its own, in
			// "select" mode and with a member count of zero.
			final TreeNode parentNode = TestCycleTreeHelper.createNode( treeItem.getTreeName(), treeItem.getTreeType(), 
					treeItem.getCategory(), null, parentAsMember, getContextPath(), 
					Integer.valueOf(treeItem.getNodeLevel()) - 1, synapseConfig, i18nHelper, "select", 0, treeItem.getKey3(), testSuiteService );
			leaf = TestCycleTreeHelper.createLeaf ( treeItem.getTreeName(), treeItem.getTreeType(), treeItem.getCategory(), 
					parentNode, member, getContextPath(), Integer.valueOf(treeItem.getNodeLevel()), synapseConfig, 
					i18nHelper, "select", permissionUtil );
			
			leaf.setCssClass("test-cycle-run");
			
			return leaf;
		}
		catch ( final Exception e ) 
		{
			// Unlike nodeExpanded, every failure here, parse errors included, is rethrown as
			// TreeInvalidDataException.
			log.debug ( e.getMessage(), e );
			log.error ( e.getMessage() );
			throw new TreeInvalidDataException ( e.getMessage() );
		}
	}
}
