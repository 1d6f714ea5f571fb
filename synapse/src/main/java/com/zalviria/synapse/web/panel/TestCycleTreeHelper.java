/*
 * Builds the tree shown for a test cycle, in which each test suite becomes a node and each test
 * case member becomes a leaf that shows its run. createRoot makes the root for a suite, and
 * createTrunk fills it with the suite's direct members. createTree loads the members of one
 * sub-suite as they appear in the cycle, and getRootHtml renders the finished root through a
 * Velocity template. createNode and createLeaf build the children; on every element, key1 holds
 * the suite-member ID, key2 holds the suite ID (nodes) or the test case key (leaves), and key3
 * holds the cycle ID. The "edit", "select" and other mode values decide editability, selection and
 * which widgets are added, while isExecutable decides whether a run may be edited or executed.
 */
package com.zalviria.synapse.web.panel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.TestCycleOutputBean;
import com.zalviria.synapse.bean.TestPlanMemberOutputBean;
import com.zalviria.synapse.bean.TestRunOutputBean;
import com.zalviria.synapse.bean.TestSuiteMemberOutputBean;
import com.zalviria.synapse.bean.TestSuiteOutputBean;
import com.zalviria.synapse.config.SynapseConfig;
import com.zalviria.synapse.constant.SynapsePermission;
import com.zalviria.synapse.core.exception.InvalidDataException;
import com.zalviria.synapse.core.tree.TreeBuilder;
import com.zalviria.synapse.core.tree.bean.Span;
import com.zalviria.synapse.core.tree.bean.TreeActionBean;
import com.zalviria.synapse.core.tree.bean.TreeLeaf;
import com.zalviria.synapse.core.tree.bean.TreeNode;
import com.zalviria.synapse.enums.TestSuiteMemberTypeEnum;
import com.zalviria.synapse.manager.PermissionUtil;
import com.zalviria.synapse.service.TestSuiteService;
import com.zalviria.synapse.util.PluginUtil;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Stateless static helpers; the only state shared between calls is the logger.
 */
public class TestCycleTreeHelper {

	private static final Logger       log       = Logger.getLogger(TestCycleTreeHelper.class);
	/**
	 * Velocity template rendered by getRootHtml; it receives the values contextPath, i18n, root
	 * and mode.
	 */
	private static final String   TREE_VIEW = "/core/templates/web/tree/tree-view.vm";
	
	/**
	 * Starts from Jira's default Velocity parameters so the template also sees the standard
	 * context, adds the four tree values, and returns the rendered body encoded as UTF-8.
	 */
	public static String getRootHtml(TreeNode rootNode,String contextpath,I18nHelper i18nHelper,String mode){
	     
	     // Preparing tree view
	        Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
	        velocityParams.put("contextPath", contextpath);
	        velocityParams.put("i18n", i18nHelper);
	        velocityParams.put("root", rootNode);
	        velocityParams.put("mode", mode);
	        VelocityManager vm = ComponentAccessor.getVelocityManager();
	        return vm.getEncodedBody("", TREE_VIEW, StandardCharsets.UTF_8.displayName(), velocityParams);
	    
	}
	
	//No Stats Icon
	 public static TreeNode createRoot(String treeType, String category,TestSuiteOutputBean testSuiteBean,String contextPath,Integer nodeLevel,SynapseConfig synapseConfig,I18nHelper i18nHelper,String mode,String cycleId){
	    
	     // Returns null when testSuiteBean is null. Otherwise the root's ID and key1 are both "0",
	     // which marks it as the root, and key2 holds the suite ID so its children can be loaded
	     // later. For example, suite 42 gives the tree name "synapse-tree-tcy-42". The root is
	     // never editable or draggable, whatever the mode.
	     TreeNode treeRoot = null;
	     if (testSuiteBean != null) {
	            
	            treeRoot = TreeBuilder.createRoot(treeType, category, "0");
	            treeRoot.setTreeName("synapse-tree-tcy-"+testSuiteBean.getID());
	            treeRoot.setMode(mode);
	            treeRoot.setNodeLevel(String.valueOf(nodeLevel));
	            treeRoot.setName(testSuiteBean.getName());
	            treeRoot.setKey1("0");
	            treeRoot.setKey2(String.valueOf(testSuiteBean.getID()));
	            treeRoot.setKey3(cycleId);
	            treeRoot.setNameEditable(false);
	            treeRoot.setDraggable(false);
	            
	     }
	        return treeRoot;
	    
	}
	 
	 public static TreeNode createTree(String treeId,String treeType, String category,TreeNode parentNode, TestSuiteMemberOutputBean testSuiteMemberOutputBean,
             String contextPath,Integer nodeLevel,SynapseConfig synapseConfig,I18nHelper i18nHelper,String mode,String cycleId,List<TestPlanMemberOutputBean> tpMembers,IssueManager issueManager,TestSuiteService testSuiteService,PermissionUtil permissionUtil) {

		 // Integer.valueOf throws NumberFormatException for a null or non-numeric cycleId, and
		 // nothing here catches it, so callers must pass a numeric cycle ID.
		 Integer testCycleId = Integer.valueOf(cycleId); 
		 List<TestSuiteMemberOutputBean> members = null;
		 try {
			 	members=  testSuiteService.getTestSuiteMembersOfCycle(testSuiteMemberOutputBean.getTestSuiteRepresenation().getID(),testCycleId,
				              ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		  } catch (InvalidDataException e) {
				log.debug(e.getMessage(),e);
		  		log.error(e.getMessage());
		}
		 // A service failure above leaves members null, and the parent is then returned without
		 // children instead of failing the whole tree.
		 if (members == null) {
			 return parentNode;
		 }
		 for(TestSuiteMemberOutputBean outputMemberBean: members) 
		 {
		
			 // Any member type other than the test-suite value is treated as a test case and
			 // becomes a leaf.
			 if(outputMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) 
			 {
				  		// The badge count here comes from the bean's transitive member count,
				  		// while createTrunk asks the service for the direct member count.
				  		int membercount = outputMemberBean.getTransitiveMemberCount();
				  		log.debug("membercount : " + membercount);
				  		try {
				 			// Replaces the representation with the fully loaded suite so
				 			// createNode can read its name and ID. If loading fails, the bean
				 			// keeps its existing representation and the error is only logged at
				 			// debug level.
				 			outputMemberBean.setTestSuiteRepresenation(testSuiteService.getTestSuite(outputMemberBean.getMemberId().intValue()));
				 		} catch (InvalidDataException e) 
				 		{
				 			log.debug("createTree member count : "+e.getMessage());
				 		}
				 		TreeNode node = createNode(treeId,treeType,category,parentNode,outputMemberBean,contextPath,nodeLevel,synapseConfig,i18nHelper,mode,membercount,cycleId,testSuiteService);
				 		if(StringUtils.isNotBlank(cycleId))
				 		{
				 			node.setKey3(cycleId);
				 		}
				 		
				 		// These CSS classes tell cycle-tree suite nodes apart from run leaves;
				 		// createTrunk does not set them.
				 		node.setCssClass("test-cycle-suite");
				 		TreeBuilder.addNode(parentNode, node);
				 	
				   
			 } else
				  {
					// createLeaf returns null when the member has no first run, and such members
					// are left out of the tree.
					TreeLeaf leaf = createLeaf(treeId,treeType,category,parentNode,outputMemberBean,contextPath,nodeLevel,synapseConfig,i18nHelper,mode,permissionUtil);
					if(leaf == null) { continue; }
				  	if(StringUtils.isNotBlank(cycleId))
				  	{
				  		leaf.setKey3(cycleId);
				  	}
				  	leaf.setCssClass("test-cycle-run");
				      TreeBuilder.addLeaf(parentNode, leaf);

				  }
				  }
		 return parentNode;
		
	}

	/*
	 * Create Node for lazy loading
	 */
	public static TreeNode createSimplNode(String treeId,String treeType, String category,TestSuiteMemberOutputBean testSuiteMemberBean,
											String contextPath,Integer nodeLevel,SynapseConfig synapseConfig,String cycleId) {
		 // Builds a detached node with no parent, name or mode, for lazy loading. Its ID and key1
		 // are the member ID and key2 is the suite ID, and it returns null for a null bean.
		 TreeNode treeRoot = null;
	     if (testSuiteMemberBean != null) {
	            
	           
	     	    treeRoot = TreeBuilder.createRoot(treeType, category,String.valueOf(testSuiteMemberBean.getID()));
	            treeRoot.setKey1(String.valueOf(testSuiteMemberBean.getID()));
	            treeRoot.setKey2(String.valueOf(testSuiteMemberBean.getTestSuiteRepresenation().getID()));
	            treeRoot.setKey3(cycleId); 
	            treeRoot.setNodeLevel(String.valueOf(nodeLevel));
	            treeRoot.setNameEditable(true);
	            
	        
		   }
	        return treeRoot;
	}

	
	 /**
	  * The leaf is driven by the member's first test run, which supplies the label, the tester,
	  * the status and the change warning. It returns null when the bean is null, when there are no
	  * runs, or when the first run is null.
	  */
	 public static TreeLeaf createLeaf(String treeId,String treeType, String category,TreeNode node,TestSuiteMemberOutputBean testSuiteMemberBean,
			                                        String contextPath,Integer nodeLevel,SynapseConfig synapseConfig, I18nHelper i18nHelper,String mode,PermissionUtil permissionUtil) {
	    
	     
		 	// Runs before the null check, so synapseConfig must list at least one "Test Case"
		 	// issue type ID, or get(0) fails. The constant is used only for the icon of members
		 	// that have no test case issue.
		 	IssueConstant testCaseIssueConstant = ComponentAccessor.getConstantsManager().getConstantObject(ConstantsManager.CONSTANT_TYPE.ISSUE_TYPE.getType(), synapseConfig.getIssueTypeIds("Test Case").get(0));
		 	TreeLeaf leaf = null;
	        if (testSuiteMemberBean != null) {

	        	List<TestRunOutputBean> runs = testSuiteMemberBean.getTestRuns();
	            TestRunOutputBean relatedRun = null;
	            if(runs != null && !runs.isEmpty()){
		        	// Only the first run is shown. A null or empty list or a null first run
		        	// makes this method return null.
		        	relatedRun = runs.get(0);
		        	if(relatedRun != null){
			            // The leaf's ID is the member ID and its visible label is the run summary.
			            leaf = TreeBuilder.createLeaf(treeId, treeType, category, testSuiteMemberBean.getID().toString(), relatedRun.getSummary(), node);
			            leaf.setMode(mode);
			            leaf.setNodeLevel(String.valueOf(nodeLevel));
			            leaf.setKey1(String.valueOf(testSuiteMemberBean.getID()));
			            leaf.setKey2(relatedRun.getTestCaseKey());
			            // Used by isExecutable to load the test plan that the run's cycle belongs
			            // to.
			            IssueManager issueManager = ComponentAccessor.getIssueManager();
			            if("edit".equals(mode)){
			            	
			            	leaf.setNameEditable(true);
			            	leaf.setCssClass("syn-leaf-draggable syn-leaf-droppable");
			            }else{
			            	leaf.setNameEditable(false);
			            }
		                
			            //Anchor with link to the test case issue.
			            TreeActionBean issueKeyLinkAction = new TreeActionBean();
			            String iconUrl = "";
			            // With a linked issue, the prefix anchor links to /browse/<key> and uses
			            // the issue type's complete icon URL. Without one, the anchor has no link
			            // and uses the configured test case type icon, prefixed with the context
			            // path when it is present. For example, "/jira" plus "/img/tc.png" gives
			            // "/jira/img/tc.png".
			            Issue testCase = testSuiteMemberBean.getTestCase();
			            if(testCase != null){
			            	
			            	 issueKeyLinkAction.setId(testCase.getKey());                                                          
				             issueKeyLinkAction.setHref(contextPath+"/browse/"+testCase.getKey());
				             iconUrl = testCase.getIssueType().getCompleteIconUrl();
				             issueKeyLinkAction.setName(testCase.getKey());
			            }else{
				             if(StringUtils.isBlank(contextPath)){
				                 iconUrl = testCaseIssueConstant.getIconUrl();
				             }else{
				               iconUrl = contextPath+testCaseIssueConstant.getIconUrl();
				             }
				            issueKeyLinkAction.setName("");
			            }
			            issueKeyLinkAction.setTitle("");
			            issueKeyLinkAction.setActionImage(iconUrl);
			          
			            leaf.setPrefixAnchor(issueKeyLinkAction);
			            
			            // A non-blank change info on the run shows an orange warning icon telling
			            // the user that an update is available.
			            if(StringUtils.isNotBlank(relatedRun.getChangeInfo())){
			            	Span reloadSpan = new Span();
			            	reloadSpan.setId("reload-"+String.valueOf(testSuiteMemberBean.getID()));
			            	reloadSpan.setName("reload");
			            	reloadSpan.setTitle(i18nHelper.getText("synapse.reload.label.update.available"));
			            	reloadSpan.setStyle("color:orange;");
			            	reloadSpan.setTextBox(false);
			            	reloadSpan.setReadOnly(true);
			            	reloadSpan.setCssClass("aui-icon aui-icon-small aui-iconfont-warning");
			            	reloadSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.reload.label.update.available"));
				            leaf.addUpperRowItem("reload-"+testSuiteMemberBean.getID(), reloadSpan);
			            }
			            
			            //Adding tester name on the right side of the tree leaf.
			            String testerName = i18nHelper.getText("synapse.common.label.unassigned");
			            // Emptiness is checked on the tester name, but the display name is what
			            // gets shown; an unassigned run shows the localized "unassigned" text.
			            if(StringUtils.isNotBlank(relatedRun.getTesterName())){
			            	testerName = relatedRun.getTesterDisplayName();
			            }
			            Span testerSpan = new Span();
			            testerSpan.setId("tester-"+String.valueOf(testSuiteMemberBean.getID()));
			            testerSpan.setName(testerName);
			            testerSpan.setTitle(testerName);
			            testerSpan.setStyle("float:left;");
			            testerSpan.setTextBox(false);
			            testerSpan.setReadOnly(true);
			            
			            leaf.addRightSideItem("tester-"+testSuiteMemberBean.getID(), testerSpan);
		
			            //Adding run status on the right side of the tree leaf.
			            Span statusSpan = new Span();
			            statusSpan.setId("status-"+String.valueOf(testSuiteMemberBean.getID()));
			            String editorDiv = "";
			             // Both branches emit a hidden input with the old status and a lozenge div
			             // with the ID tr-status-edit_<runId>. Only a run in a non-draft cycle
			             // that passes isExecutable also gets the edit icon.
			             if (!relatedRun.getCycle().isDraft() && isExecutable(permissionUtil, issueManager, relatedRun)) {
			                  editorDiv =   "<input type='hidden' id='old_tr-status-edit_"  + relatedRun.getID() + "' value='" + relatedRun.getStatus() + "'>" +
							                   "<div id='tr-status-edit_" + relatedRun.getID() + "' data-id='" + relatedRun.getID() + "' "+
							                   " class='tree-tester editable-field inactive' title='" +    i18nHelper.getText("AUI.inline.edit.desc") + "' >" +
											   "<span class='aui-lozenge " + relatedRun.getLozenge() + "'>" +
											   i18nHelper.getText(relatedRun.getStatusKey()) + "</span>" +
											   "<span id='tr-status-edit_icon_" + testSuiteMemberBean.getID() + "' style='display:;' class='overlay-icon aui-icon aui-icon-small aui-iconfont-edit'>Edit</span>" +
											   "</div>";
							               
			             }else{
			            	 editorDiv =   "<input type='hidden' id='old_tr-status-edit_"  + relatedRun.getID() + "' value='" + relatedRun.getStatus() + "'>" +
							                   	   "<div id='tr-status-edit_" + relatedRun.getID() + "' data-id='" + relatedRun.getID() + "' "+
								                   " class='tree-tester editable-field inactive' title='" +    i18nHelper.getText("AUI.inline.edit.desc") + "' >" +
												   "<span class='aui-lozenge "+relatedRun.getLozenge()+"'>" +
												   i18nHelper.getText(relatedRun.getStatusKey()) + "</span>" +
												   
												   "</div>";
								
			             }
			            // The span's name carries the status markup and its title carries the raw
			            // status value.
			            statusSpan.setName(editorDiv);
			            statusSpan.setTitle(relatedRun.getStatus());
			            statusSpan.setStyle("float:right;min-width:100px;text-align:right;");
			            statusSpan.setTextBox(false);
			            statusSpan.setReadOnly(true);
			            statusSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.project.panel.ts.tool.tip.child.count"));

			            leaf.addRightSideItem("status-"+testSuiteMemberBean.getID(), statusSpan);
			            
			            // In select mode, key3 holds the run's own cycle ID and key4 the run ID,
			            // but createTree and createTrunk later overwrite key3 with their cycleId
			            // when it is non-blank.
			            if("select".equals(mode)){
			            	leaf.setItemSelectable(true);
			            	leaf.setDraggable(false);
			            	leaf.setKey3(String.valueOf(relatedRun.getCycle().getID()));
			            	leaf.setKey4(String.valueOf(relatedRun.getID()));
			            	// Unlike the check above, isExecutable is evaluated first here, so it
			            	// runs even for draft cycles.
			            	if(isExecutable(permissionUtil, issueManager, relatedRun) && !relatedRun.getCycle().isDraft() ){
						        TreeActionBean executeAction = new TreeActionBean();
						        executeAction.setId(String.valueOf(testSuiteMemberBean.getMemberId()));
						        StringBuffer runUrl = new StringBuffer();
						        // For example, contextPath "/jira", run 7, cycle 3 and parent
						        // suite 5 give
						        // "/jira/ShowTestRunDetail.jspa?runId=7&cycleId=3&testSuiteId=5&source=test-cycle-tree&planKey=".
						        runUrl.append(contextPath).append("/ShowTestRunDetail.jspa?runId="+relatedRun.getID()+"&cycleId="+relatedRun.getCycle().getID()+"&testSuiteId="+testSuiteMemberBean.getParentTestSuite().getID()+"&source=test-cycle-tree&planKey=");
						        executeAction.setHref(runUrl.toString());
						        executeAction.setName(i18nHelper.getText("synapse.common.label.execute"));
						        executeAction.setTitle(i18nHelper.getText("synapse.common.label.execute"));
						        executeAction.setActionClass("aui-button syn-tr-dialog-trigger");
						        leaf.addAction("executeAction", executeAction);
			            	}
			            	
		                }else{
		                	// Edit mode also ends up here, so the leaf is marked not draggable
		                	// even though it carries the draggable CSS classes set earlier.
		                	leaf.setItemSelectable(false);
		                	leaf.setDraggable(false);
		                }
			          
			        }
	        	}
	        
	        }
	        return leaf;
	    }
	 
	
	 /*
	  * Create Rootnode with direct children included.
	  */
	 public static TreeNode createTrunk(String treeId,String treeType, String category,TreeNode rootNode,TestSuiteOutputBean testSuiteBean,
                String contextPath,Integer nodeLevel,SynapseConfig synapseConfig, I18nHelper i18nHelper,String mode,String cycleId,List<TestPlanMemberOutputBean> tpMembers,IssueManager issueManager,TestSuiteService testSuiteService,PermissionUtil permissionUtil) {
	    // Adds the direct members held on the suite bean to rootNode, which createRoot builds. It
	    // returns rootNode unchanged when the bean is null.
	    if (testSuiteBean != null) {
	    	
	    	List<TestSuiteMemberOutputBean> tsMembers =  testSuiteBean.getTestSuiteMembers();
	    
	        
	        
	        for(TestSuiteMemberOutputBean outputMemberBean: tsMembers) {
		  		  
		  	 
		  		if(outputMemberBean.getMemberType().equals(TestSuiteMemberTypeEnum.TESTSUITE.getValue())) {
			  		
			  		// Stays 0 when loading the suite or its count fails, because getMemberCount is
			  		// only reached after getTestSuite succeeds.
			  		Integer membercount = 0;
			  		 
			 		try {
			 			outputMemberBean.setTestSuiteRepresenation(testSuiteService.getTestSuite(outputMemberBean.getMemberId().intValue()));
			 			membercount = testSuiteService.getMemberCount(outputMemberBean.getTestSuiteRepresenation().getID());
			 			log.debug("member count :create trunk "+membercount);
			 		} catch (InvalidDataException e) {
			 			log.debug(e.getMessage(),e);
		         		log.error(e.getMessage());
			 		}
			 		TreeNode node = createNode(treeId,treeType,category,rootNode,outputMemberBean,contextPath,nodeLevel,synapseConfig,i18nHelper,mode,membercount,cycleId,testSuiteService);
			 		if(StringUtils.isNotBlank(cycleId))
				  		{
				  			node.setKey3(cycleId);
				  		}
			 		// Unlike createTree, no cycle CSS class is set on these nodes or leaves.
			 		TreeBuilder.addNode(rootNode, node);
			  	 }else{
			  		TreeLeaf leaf = createLeaf(treeId,treeType,category,rootNode,outputMemberBean,contextPath,nodeLevel,synapseConfig,i18nHelper,mode,permissionUtil);
			  		// Members without a usable first run yield no leaf and are skipped.
			  		if(leaf == null) { continue; }
			  		if(StringUtils.isNotBlank(cycleId))
			  		{
			  			leaf.setKey3(cycleId);
			  		}
			  		
			  		TreeBuilder.addLeaf(rootNode, leaf);
			  		
			  	 }
	        }     
        }
        return rootNode;
	}
	 
	 /**
	  * Needs a loaded suite representation on the member bean, because the label and key2 come
	  * from it. Returns null for a null bean.
	  */
	 public static TreeNode createNode(String treeId,String treeType, String category,TreeNode parentNode,TestSuiteMemberOutputBean testSuiteMemberBean,
			                                      String contextPath,Integer nodeLevel,SynapseConfig synapseConfig,I18nHelper i18nHelper,String mode,Integer membercount,String cycleId,TestSuiteService testSuiteService) {
	    
	     
		 TreeNode treeNode = null;
	     if (testSuiteMemberBean != null) {
	            
	    	 
	    	 	treeNode= TreeBuilder.createNode(treeId, treeType, category, String.valueOf(testSuiteMemberBean.getID()),testSuiteMemberBean.getTestSuiteRepresenation().getName(), parentNode);
	          	treeNode.setMode(mode);
	          	treeNode.setNodeLevel(String.valueOf(nodeLevel));
	          
	          	Integer testSuiteId = testSuiteMemberBean.getTestSuiteRepresenation().getID();
	           
	            treeNode.setKey1(String.valueOf(testSuiteMemberBean.getID()));
	            treeNode.setKey2(String.valueOf(testSuiteId));
	            // Set whenever cycleId is non-null, even when it is blank; callers only apply
	            // their own blank check afterwards.
	            if(cycleId!=null)
				{
					treeNode.setKey3(cycleId);
				}
	            
	            if("edit".equals(mode)){
	            	
	            	treeNode.setNameEditable(true);
	            	treeNode.setCssClass("syn-node-draggable syn-node-droppable");
	            }else if("select".equals(mode)){
	            	treeNode.setItemSelectable(true);
	            	treeNode.setDraggable(false);
	            }else{
	            	treeNode.setNameEditable(false);
	            	treeNode.setDraggable(false);
	            }
	                
	            // Only select mode gets the member-count badge and the run-status stack bar; other
	            // modes show just the name.
	            if("select".equals(mode)){
		            Span childrenCountSpan = new Span();
		            childrenCountSpan.setId("count-"+String.valueOf(testSuiteMemberBean.getID()));
		            childrenCountSpan.setName(String.valueOf(membercount));
		            childrenCountSpan.setStyle("vertical-align:top;border: 0px;disabled:true;width: 25px;");
		            childrenCountSpan.setTextBox(false);
		            childrenCountSpan.setReadOnly(true);
		            childrenCountSpan.setCssClass("member-counter ajs-dirty-warning-exempt aui-badge syn-aui-badge syn-tool-tip");
		            childrenCountSpan.addAttribute("synToolTip", i18nHelper.getText("synapse.project.panel.ts.tool.tip.child.count"));
		            treeNode.addUpperRowItem("childrenCountSpan-"+testSuiteMemberBean.getID(), childrenCountSpan);
		            
		            List<TestSuiteMemberOutputBean> transitiveMembers = null;
		            try {
		            	
		            	// cycleId is parsed again here, and unlike in createTree a
		            	// NumberFormatException is caught and logged, leaving transitiveMembers
		            	// null.
		            	transitiveMembers=  testSuiteService.getTransitiveTestCaseMembers(testSuiteMemberBean.getMemberId().intValue(),Integer.valueOf(cycleId),ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
					  
				    } catch (NumberFormatException e) {
				    	log.debug(e.getMessage(),e);
				        log.error(e.getMessage());
				    } catch (InvalidDataException e) {
				    	log.debug(e.getMessage(),e);
				        log.error(e.getMessage());
				    }
		           
		            // With no transitive test case members, the node shows only the count badge
		            // and no stack bar.
		            if(transitiveMembers != null && transitiveMembers.size()>0){
		            	
		            	//Count the latest run status of each member.
		            	
		            	 int passedCount = 0;
		 	            int failedCount = 0;
		 	            int notTestedCount = 0;
		 	            int blockedCount = 0;
		 	             
		 	            // Only the first run of each member counts, and statuses are matched
		 	            // ignoring case. Members without runs and runs with any other status are
		 	            // not counted. For example, the statuses Passed, FAILED, passed and Retest
		 	            // give passed 2, failed 1, not tested 0 and blocked 0.
		 	            for(TestSuiteMemberOutputBean member:transitiveMembers){
		 	                 List<TestRunOutputBean> runs = member.getTestRuns();
		 	                 if(runs != null && runs.size()>0){
		 	                	 TestRunOutputBean run = runs.get(0);
		 		                 if(run.getStatus().equalsIgnoreCase("passed")){
		 		                	 passedCount++;
		 		                 }else if(run.getStatus().equalsIgnoreCase("failed")){
		 		                	 failedCount++;
		 		                 }else if(run.getStatus().equalsIgnoreCase("not tested")){
		 		                	 notTestedCount++;
		 		                 }else if(run.getStatus().equalsIgnoreCase("blocked")){
		 		                	 blockedCount++;
		 		                 }
		 	                 }
		 	                
		 	            }
		 	            
		 	           Span stackBarSpan = new Span();
			 	        stackBarSpan.setId("stack-bar-"+testSuiteMemberBean.getMemberId());
			 	        stackBarSpan.setDisplayType("canvas");
			 	        stackBarSpan.setStyle("vertical-align:middle;min-height:15px;min-width:200px;");
			 	        stackBarSpan.setReadOnly(true);
			 	        stackBarSpan.setCssClass("stack-bar-test-suite-run-stats");
			 	        
			 	       // The four counts are exposed as data attributes so the client can draw the
			 	       // bar on the canvas.
			 	       stackBarSpan.addAttribute("data-passed-count", String.valueOf(passedCount));		
			 	       stackBarSpan.addAttribute("data-failed-count", String.valueOf(failedCount));		
			 	       stackBarSpan.addAttribute("data-nottested-count", String.valueOf(notTestedCount));		
			 	       stackBarSpan.addAttribute("data-blocked-count", String.valueOf(blockedCount));
		 	                  
		 	           treeNode.addUpperRowItem("stackBarSpan-"+testSuiteMemberBean.getMemberId().intValue(), stackBarSpan);
		            }

		           }else{
		        	   // Covers every mode except select, so in edit mode the node is also set not
		        	   // draggable alongside the draggable CSS class added above.
		        	   treeNode.setItemSelectable(false);
		            treeNode.setDraggable(false);
		           }
	        }
	        return treeNode;
	    }
	 	/**
	 	 * Read-only only for the exact, case-sensitive statuses "Completed" and "Aborted"; a null
	 	 * cycle is not read-only.
	 	 */
	 	public static boolean isCycleReadOnly(TestCycleOutputBean testCycle) {
		boolean isReadOnly = false;
		if (testCycle != null) {
			isReadOnly = "Completed".equals(testCycle.getStatus()) ||
					"Aborted".equals(testCycle.getStatus());
					
		}
		return isReadOnly;
	}
	 	/**
	 	 * A run is executable only when the license is valid, the cycle's test plan has no
	 	 * resolution, the cycle is not Completed or Aborted, and the user holds EXECUTE_TESTRUNS
	 	 * on the plan's project. All three checks run even when an earlier one already fails.
	 	 */
	 	public static boolean isExecutable(PermissionUtil permissionUtil,IssueManager issueManager,TestRunOutputBean run){
			Issue testPlan  = getTestPlan(issueManager,run.getCycle().getTpId());
			boolean isReadOnly = !PluginUtil.hasValidLicense() || isTestPlanResolved(issueManager, testPlan);
			boolean isCycleReadOnly = isCycleReadOnly(run.getCycle());
			boolean hasExecutePermission = hasExecutePermission(permissionUtil, testPlan);
		
			return (!isReadOnly && !isCycleReadOnly && hasExecutePermission);
		}
	 	private static boolean isTestPlanResolved(IssueManager issueManager,Issue testPlan){
			// Any resolution at all, not a particular value, counts as resolved.
			return (testPlan.getResolution() != null);
		}
	 	
		public static Issue getTestPlan(IssueManager issueManager,Long testPlanId) {
			// Looks up the test plan issue by its numeric ID, taken from the cycle's test plan ID.
			return issueManager.getIssueObject(testPlanId);
		}
		
		public static boolean hasExecutePermission(PermissionUtil permissionUtil,Issue testPlan) {
			// The permission is checked against the test plan's project, not the test case's
			// project.
			return 	permissionUtil.hasSynapsePermission(testPlan.getProjectObject(), SynapsePermission.EXECUTE_TESTRUNS);
		}
}
