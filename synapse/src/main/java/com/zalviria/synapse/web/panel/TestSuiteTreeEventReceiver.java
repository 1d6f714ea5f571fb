/*
 * Turns tree events from a test suite tree into calls on TestSuiteService and TestSuiteHelper,
 * then answers most events with tree items rebuilt from storage rather than from the incoming
 * item. Each handler reads numeric ids from the item's keys and makes the change through the
 * service. It then reloads the affected suite and its parent and passes them to
 * TestSuiteTreeHelper to build the node, leaf, root or trunk that is returned. Test plan members
 * are looked up through the issue manager only when a node is expanded or refreshed. An
 * InvalidDataException is logged and rethrown as TreeInvalidDataException, while nodeUpdated and
 * nodeExpanded turn some other failures into false or null.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteInputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.NonOperationalEventReceiver;
import com.zalviria.synapse.core.tree.TreeInvalidDataException;
import com.zalviria.synapse.core.tree.bean.TreeItem;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.enums.TestSuiteStateEnum;
import com.zalviria.synapse.service.TestPlanMemberService;
import com.zalviria.synapse.service.TestSuiteService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Bridges tree events for the test suite tree to TestSuiteService and answers each event with a
 * node rebuilt from stored data. Node keys are used as key1 = suite member id, key2 = test suite
 * id, key3 = project id and key4 = test plan key.
 */
public class TestSuiteTreeEventReceiver extends NonOperationalEventReceiver {

    /**
     * Every handler logs a failure twice: the full stack trace at debug level and only the message
     * at error level.
     */
    private final static Logger log = Logger.getLogger(TestSuiteTreeEventReceiver.class);
    private final TestSuiteService testSuiteService;
    private final SynapseConfig synapseConfig;
    private final IssueManager issueManager;
    private final I18nHelper i18nHelper;
    private final TestPlanMemberService testPlanMemberService;
    
    /**
     * All collaborators are injected here, and the fields are final, so no handler replaces them.
     */
    public TestSuiteTreeEventReceiver(TestSuiteService testSuiteService, TestPlanMemberService testPlanMemberService, IssueManager issueManager, SynapseConfig synapseConfig,I18nHelper i18nHelper){
        // These two names are repeated as literals in every helper call below, so a change here
        // must be made there too.
        super("grouped-leaves", "test-suite");
        this.testSuiteService = testSuiteService;
        this.testPlanMemberService = testPlanMemberService;
        this.issueManager = issueManager;
        this.synapseConfig = synapseConfig;
        this.i18nHelper = i18nHelper;
    }    
    
    @Override
    public TreeNode nodeAdded(TreeNode node) throws TreeInvalidDataException {
        // This stays null when the node has no parent, so a parentless add returns null and
        // nothing is stored.
        TreeNode addedNode = null;
        try{
            TreeItem parent = node.getParent();
            if(parent != null){
                TestSuiteInputBean inputBean = new TestSuiteInputBean();
                // A non-numeric key2 or key3 throws NumberFormatException here, which is not
                // caught in this method and reaches the caller.
                inputBean.setProjectId(Long.valueOf(parent.getKey3()));
                inputBean.setParentSuiteId(Integer.parseInt(parent.getKey2()));
                inputBean.setTestSuiteName(node.getName());
                
                // The new suite is created from the parent's project id, the parent's suite id and
                // the node's name.
                TestSuiteOutputBean testSuiteBean = testSuiteService.addSubTestSuite(inputBean);
                // Creating the suite does not place it in the tree. It only appears under the
                // parent once it is added as a TESTSUITE member of the parent suite.
                TestSuiteMemberOutputBean testSuiteMemberBean = testSuiteService.addMember(Integer.valueOf(Integer.parseInt(parent.getKey2())), Long.valueOf(testSuiteBean.getID()), TestSuiteMemberTypeEnum.TESTSUITE);
                // The parent suite id is read back from storage through the new member's id
                // instead of reusing the parent's key2.
                Integer parentTestSuiteId = testSuiteService.getParentTestSuiteId(testSuiteMemberBean.getID());
                
                // The parent is rebuilt from stored data at the parent's level, and the new node
                // sits one level below it.
                TestSuiteMemberOutputBean parentAsMember = testSuiteService.getMemberRepresentation(parentTestSuiteId);
                TreeNode newParentNode = TestSuiteTreeHelper.createSimplNode(node.getTreeName(), "grouped-leaves", "test-suite", parentAsMember, getContextPath(), Integer.parseInt(parent.getNodeLevel()),synapseConfig);
                int membercount = 0;
                // The member count of the new suite is passed to createNode with the built node.
                membercount=testSuiteService.getMemberCount(testSuiteMemberBean.getTestSuiteRepresenation().getID());                
                // The mode is fixed to "edit", and the parent's key3 is passed as the project id.
                // For example, a parent at level "2" gives a new node at level 3.
                addedNode = TestSuiteTreeHelper.createNode(node.getTreeName(), "grouped-leaves", "test-suite", newParentNode, testSuiteMemberBean, getContextPath(), Integer.parseInt(parent.getNodeLevel()) + 1, synapseConfig, i18nHelper,"edit",membercount,parent.getKey3());
                // The returned node is re-attached to the caller's parent item rather than the
                // rebuilt one.
                addedNode.setParent(parent);
            }
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            // Only the message is kept, so the cause's stack trace reaches the caller only through
            // the debug log.
            throw new TreeInvalidDataException(e.getMessage());
        }
        return addedNode;
    }

    @Override
    public boolean nodeDeleted(TreeNode node) throws TreeInvalidDataException {
        try{
            // Key2 is read as the suite id. The suite is loaded first, so
            // TestSuiteHelper.deleteTestSuiteRecursive works on the stored bean, not on the tree
            // node.
            TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(node.getKey2()));
            TestSuiteHelper.deleteTestSuiteRecursive(testSuiteService, testSuiteBean);
            // True is returned whenever no exception is thrown. A non-numeric key2 is not caught
            // here.
            return true;
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    @Override
    public boolean nodeUpdated(TreeNode node) throws TreeInvalidDataException {
        try{
            // Only the name comes from the node. ENABLED is always passed as the state, whatever
            // state the suite had before.
            testSuiteService.editSubTestSuite(Integer.parseInt(node.getKey2()), node.getName(), TestSuiteStateEnum.ENABLED);
            return true;
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }catch(Exception e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            return false;
        }
    }

    @Override
    public TreeNode nodeExpanded(TreeNode node) throws TreeInvalidDataException{
        log.debug("node expanded starts...");
        try{
            TestSuiteMemberOutputBean asMember = null;
            // A non-numeric key1 throws NumberFormatException, which is caught at the end of this
            // method and turns into a null result.
            asMember = testSuiteService.getMember(Integer.parseInt(node.getKey1()));
            log.debug("Lite member : first"+asMember);
            // When key1 does not name a member, the suite in key2 is looked up as a member
            // instead. If that also fails, the suite is treated as a root below.
            if(asMember == null){
                asMember = testSuiteService.getMemberRepresentation(Integer.parseInt(node.getKey2()));
                log.debug("Lite member : second"+asMember);
            }
            
            TreeNode parentNode = null;
            TreeNode treeNode = null;
            if(asMember != null){
                // The parent of the expanded member's suite is loaded as a member so it can serve
                // as the parent of the rebuilt node.
                TestSuiteMemberOutputBean parentToParentMember = testSuiteService.getMemberRepresentation(testSuiteService.getParentTestSuiteId(asMember.getID()));
                // That parent is built at the expanded node's own level, not one level above it.
                TreeNode parentToParentNode = TestSuiteTreeHelper.createSimplNode(node.getTreeName(), "grouped-leaves", "test-suite", parentToParentMember, getContextPath(), Integer.parseInt(node.getNodeLevel()), synapseConfig);
                int membercount = 0;              
                membercount=testSuiteService.getMemberCount(asMember.getTestSuiteRepresenation().getID());
                // Unlike in nodeAdded, the caller's mode is passed on here instead of a fixed
                // "edit".
                parentNode = TestSuiteTreeHelper.createNode(node.getTreeName(), "grouped-leaves", "test-suite", parentToParentNode, asMember, getContextPath(), Integer.valueOf(node.getNodeLevel()), synapseConfig, i18nHelper,node.getMode(),membercount,node.getKey3());                
                List<TestPlanMemberOutputBean>  testPlanMemberBeans = null;
                String testPlanKey = node.getKey4();
                // Test plan members are loaded only when key4 holds a key that resolves to an
                // existing issue. Otherwise null is passed on, and the tree is built without test
                // plan data.
                if(StringUtils.isNotBlank(testPlanKey)) {
                    final Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);                    
                    if(testPlan != null ){
                        testPlanMemberBeans = TestPlanMemberViewHelper.getTestPlanMembers(testPlan, testPlanMemberService, issueManager,ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
                    }
                }
                // Children are built one level below the expanded node.
                treeNode = TestSuiteTreeHelper.createTree(node.getTreeName(), "grouped-leaves", "test-suite", parentNode, asMember, getContextPath(), Integer.parseInt(node.getNodeLevel()) + 1, synapseConfig, i18nHelper,node.getMode(),testPlanKey,testPlanMemberBeans,issueManager,testSuiteService);
            }else{
                // Without a member representation, the suite in key2 becomes a root at the node's
                // level and its trunk is built one level below. For example, level "1" gives a
                // root at 1 and children at 2.
                TestSuiteOutputBean testSuiteBean = testSuiteService.getTestSuite(Integer.parseInt(node.getKey2()));
                List<TestPlanMemberOutputBean>  testPlanMemberBeans = null;
                String testPlanKey = node.getKey4();
                // The test plan lookup matches the one in the member branch: a blank key4 or an
                // unknown issue key leaves the members null.
                if(StringUtils.isNotBlank(testPlanKey)) {
                    final Issue testPlan = issueManager.getIssueByCurrentKey(testPlanKey);                    
                    if(testPlan != null ){
                        testPlanMemberBeans = TestPlanMemberViewHelper.getTestPlanMembers(testPlan, testPlanMemberService, issueManager,ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
                    }
                }
                parentNode = TestSuiteTreeHelper.createRoot(node.getTreeName(), "grouped-leaves", "test-suite", testSuiteBean, getContextPath(), Integer.parseInt(node.getNodeLevel()), synapseConfig, i18nHelper,node.getMode(),testSuiteService);
                treeNode = TestSuiteTreeHelper.createTrunk(node.getTreeName(), "grouped-leaves", "test-suite", parentNode, testSuiteBean, getContextPath(), Integer.parseInt(node.getNodeLevel()) + 1, synapseConfig, i18nHelper,node.getMode(),testPlanKey,testPlanMemberBeans,issueManager,testSuiteService);
            }
            // The returned item is linked to the rebuilt parent or root, so the caller gets fresh
            // data for both levels.
            treeNode.setParent(parentNode);
            return treeNode;
        }catch(NumberFormatException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            // A non-numeric key or level answers with null instead of an exception.
            return null;
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    @Override
    public TreeItem itemsReordered(String treeId, String sourceKey1,String targetKey1, boolean isSibiling,String nl) throws TreeInvalidDataException{
        // A null source key returns null before any parsing or service call, so nothing is
        // reordered.
        if(sourceKey1 == null){
            return null;
        }
        
        try{
            Integer sourceMemberId = Integer.valueOf(sourceKey1);
            Integer targetMemberId = null;
            // A blank nl gives level 0. For example, "" gives 0 and "3" gives 3. A non-numeric nl
            // throws NumberFormatException, which is caught below.
            Integer nodeLevel = StringUtils.isBlank(nl) ? 0 :Integer.valueOf(nl).intValue();
            if(targetKey1 != null){
                // The value "-1" means no target. It reaches the service as null, the same as a
                // missing targetKey1.
                if(targetKey1.equals("-1")){
                    targetMemberId = null;
                }else{
                    targetMemberId = Integer.valueOf(targetKey1);
                }
            }
            // isSibiling reaches the service as the string "true" or "false".
            TestSuiteMemberOutputBean memberBean = testSuiteService.reorderMembers(sourceMemberId, targetMemberId, String.valueOf(isSibiling));
        // The service's null answer is passed on as null, without building any tree item.
        if(memberBean == null){
            return null;
        }
        // A moved suite is answered with a node, and any other member type with a leaf.
        if(TestSuiteMemberTypeEnum.TESTSUITE.getValue().equals(memberBean.getMemberType())){
                // The parent suite id is looked up from the moved member's id after the move, so
                // it reflects the new position.
                Integer parentTestSuiteId = testSuiteService.getParentTestSuiteId(memberBean.getID());
                TestSuiteMemberOutputBean parentAsMember = testSuiteService.getMemberRepresentation(parentTestSuiteId);
                TreeNode newParentNode = null;
                TreeNode treeNode = null;
                
                // A parent without a member representation is built as a root node instead of a
                // simple node.
                if(parentAsMember != null){
                    // Both branches build the moved suite at nodeLevel itself and pass the "edit"
                    // mode and the suite's project id to createNode.
                    newParentNode = TestSuiteTreeHelper.createSimplNode(treeId, "grouped-leaves", "test-suite", parentAsMember, getContextPath(), nodeLevel,synapseConfig);
                    // The node built from the parent is then given the moved suite's own name,
                    // member id, suite id and project id, in the key layout used throughout this
                    // class.
                    newParentNode.setName(memberBean.getTestSuiteRepresenation().getName());
                    newParentNode.setKey1(String.valueOf(memberBean.getID()));
                    newParentNode.setKey2(String.valueOf(memberBean.getTestSuiteRepresenation().getID()));
                    newParentNode.setKey3(String.valueOf(memberBean.getTestSuiteRepresenation().getProjectId()));
                    int membercount = testSuiteService.getMemberCount(memberBean.getTestSuiteRepresenation().getID());
                    treeNode = TestSuiteTreeHelper.createNode(treeId, "grouped-leaves", "test-suite", newParentNode, memberBean, getContextPath(), nodeLevel, synapseConfig, i18nHelper,"edit",membercount,String.valueOf(memberBean.getTestSuiteRepresenation().getProjectId()));                    
                }else{
                    // Here the moved suite's own representation, not its parent, is built as the
                    // root, and the same name and keys are then set on it.
                    newParentNode = TestSuiteTreeHelper.createRoot(treeId, "grouped-leaves", "test-suite", memberBean.getTestSuiteRepresenation(), getContextPath(), nodeLevel, synapseConfig, i18nHelper, "edit", testSuiteService);
                    newParentNode.setName(memberBean.getTestSuiteRepresenation().getName());
                    newParentNode.setKey1(String.valueOf(memberBean.getID()));
                    newParentNode.setKey2(String.valueOf(memberBean.getTestSuiteRepresenation().getID()));
                    newParentNode.setKey3(String.valueOf(memberBean.getTestSuiteRepresenation().getProjectId()));
                    int membercount=testSuiteService.getMemberCount(memberBean.getTestSuiteRepresenation().getID());
                    treeNode = TestSuiteTreeHelper.createNode(treeId, "grouped-leaves", "test-suite", newParentNode, memberBean, getContextPath(), nodeLevel, synapseConfig, i18nHelper,"edit",membercount,String.valueOf(memberBean.getTestSuiteRepresenation().getProjectId()));                    
                }
                
                treeNode.setParent(newParentNode);
                return treeNode;
            }else{
                // For a moved test case or other leaf, the new parent suite is loaded from the
                // member id after the move.
                TestSuiteOutputBean parentTestSuite = testSuiteService.getParentTestSuite(memberBean.getID());
                TestSuiteMemberOutputBean parentAsMember = testSuiteService.getMemberRepresentation(parentTestSuite.getID());
                if(parentAsMember != null){
                    // The leaf's parent is placed one level above the leaf. For example, nl "3"
                    // gives a parent at level 2 and a leaf at level 3.
                    TreeNode newParentNode = TestSuiteTreeHelper.createSimplNode(treeId, "grouped-leaves", "test-suite", parentAsMember, getContextPath(), nodeLevel - 1, synapseConfig);
                    newParentNode.setName(parentAsMember.getTestSuiteRepresenation().getName());
                    newParentNode.setKey1(String.valueOf(parentAsMember.getID()));
                    newParentNode.setKey2(String.valueOf(parentAsMember.getTestSuiteRepresenation().getID()));
                    newParentNode.setKey3(String.valueOf(parentAsMember.getTestSuiteRepresenation().getProjectId()));
                    // The leaf is built at nodeLevel under a parent whose name and keys are reset
                    // from the parent member.
                    return TestSuiteTreeHelper.createLeaf(treeId, "grouped-leaves", "test-suite", newParentNode, memberBean, getContextPath(), nodeLevel, synapseConfig, i18nHelper, "edit");
                }else{
                    // With no member representation, the parent suite becomes a root one level
                    // above the leaf. A blank nl gives a root at -1 and a leaf at 0.
                    TreeNode newParentNode = TestSuiteTreeHelper.createRoot(treeId, "grouped-leaves", "test-suite", parentTestSuite, getContextPath(), nodeLevel - 1, synapseConfig,i18nHelper, "edit", testSuiteService);
                    return TestSuiteTreeHelper.createLeaf(treeId, "grouped-leaves", "test-suite", newParentNode, memberBean, getContextPath(), nodeLevel, synapseConfig, i18nHelper, "edit");
                }
            }
        }catch(NumberFormatException e){
            // Unlike in nodeExpanded, a non-numeric key here is reported as
            // TreeInvalidDataException.
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    @Override
    public TreeLeaf leafAdded(TreeLeaf leaf) throws TreeInvalidDataException{
        try{
            // The leaf id is matched as an issue key, ignoring case. An unknown key returns null
            // and adds nothing.
            Issue issue = issueManager.getIssueByKeyIgnoreCase(leaf.getId());
            if(issue == null){
                return null;
            }
            // Key1 of the incoming leaf is parsed as the id of the suite that receives the test
            // case, and the issue's numeric id is stored as a TESTCASE member.
            TestSuiteMemberOutputBean memberBean = testSuiteService.addMember(Integer.valueOf(Integer.parseInt(leaf.getKey1())), issue.getId(), TestSuiteMemberTypeEnum.TESTCASE);
            TestSuiteOutputBean parentTestSuiteBean = testSuiteService.getParentTestSuite(memberBean.getID());
            TreeNode newParentNode = null;
            // The parent is looked up through the new member, so it reflects where the service
            // actually placed the test case.
            TestSuiteMemberOutputBean parentAsMember = testSuiteService.getMemberRepresentation(parentTestSuiteBean.getID());
            if(parentAsMember != null){
                // The parent is built at the incoming leaf's level, and the new leaf is built one
                // level below it.
                newParentNode = TestSuiteTreeHelper.createSimplNode(leaf.getTreeName(), "grouped-leaves", "test-suite", parentAsMember, getContextPath(), Integer.parseInt(leaf.getNodeLevel()), synapseConfig);
            }else{
                newParentNode = TestSuiteTreeHelper.createRoot(leaf.getTreeName(), "grouped-leaves", "test-suite", parentTestSuiteBean, getContextPath(), Integer.parseInt(leaf.getNodeLevel()), synapseConfig, i18nHelper, "edit", testSuiteService);
                // Only the root branch sets the tree name again after building.
                newParentNode.setTreeName(leaf.getTreeName());
            }
            // The new leaf sits one level below the level given by the incoming leaf.
            return TestSuiteTreeHelper.createLeaf(leaf.getTreeName(), "grouped-leaves", "test-suite", newParentNode, memberBean, getContextPath(), Integer.parseInt(leaf.getNodeLevel()) + 1, synapseConfig, i18nHelper, "edit");
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }

    @Override
    public boolean leafDeleted(TreeLeaf leaf) throws TreeInvalidDataException{
        try{
            // Key1 is read as the member id. Only that membership is removed through the service,
            // and true is returned whenever no exception is thrown.
            testSuiteService.removeMember(Integer.valueOf(Integer.parseInt(leaf.getKey1())));
            return true;
        }catch(InvalidDataException e){
            log.debug(e.getMessage(), e);
            log.error(e.getMessage());
            throw new TreeInvalidDataException(e.getMessage());
        }
    }
	
    @Override
    public TreeNode nodeLeavesRefreshed(TreeNode node) throws TreeInvalidDataException{
		// Refreshing a node's leaves is the same rebuild from storage as expanding it, including
		// the test plan lookup by key4.
		TreeNode expandedNode = nodeExpanded(node);
		// The rebuilt node is then marked as expanded before it is returned.
		expandedNode.setNodeExpanded(true);
       return expandedNode;
    }	
}
