/*
 * Renders a tester-versus-defect report from per-tester statistics as HTML for the screen, export
 * and email views. All three views share one Velocity parameter map. getVelocityParamsForReport
 * reads the statistics stored under "TesterVsDefectReport" and lists the Jira priorities. From
 * them it builds one pie dataset per priority, holding each tester's defect count at that priority
 * in tester order. The views differ only in template and in a "source" flag added after the shared
 * map is built. "this" goes into the params, so templates can call the public helpers
 * getTestersName and removeSpaceInString.
 */
package com.zalviria.synapse.report.testexecution;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapse.bean.ChartJSPieDataSet;
import com.zalviria.synapse.service.TestCycleService;
import com.zalviria.synapse.service.TestRunService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TesterVsDefectReportHandler extends AbstractTestExecutionReportHandler 
{

	private I18nHelper								i18n;
	
	private final static Logger						log	= Logger.getLogger(TesterVsDefectReportHandler.class);

	public TesterVsDefectReportHandler(TestRunService testRunService,TestCycleService testCycleService,I18nHelper i18n) {
		super(testRunService,testCycleService,i18n);
		this.i18n=i18n;
	
	}

	/**
	 * Uses the on-screen template and sets no "source" flag, unlike the export and email views.
	 */
	@Override
	public String getReportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,TestExecutionReportInputBean reportResultBean) 
	{
		log.debug("TesterVsDefectReportHandler : getReportView -starts");
		
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean,reportResultBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/tester-vs-defect.vm",null,velocityParams);
		log.debug("TesterVsDefectReportHandler : getReportView -ends "+velocityParams);
		return html;
	}

	@Override
	public String getExportView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) {
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean,inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		// The export and email views share one template and are told apart by this flag, which is
		// put in after the shared map is built.
		velocityParams.put("source",  "Export");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/tester-vs-defect-export.vm",null,velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends "+velocityParams);
		return html;
	}
	
	/**
	 * Builds the map every view uses. The chart values come from two passes: first one empty list
	 * per priority id, then, for each tester, one value appended to every list. As a result,
	 * position n of each list belongs to the nth tester, which is also the nth label in
	 * "chartlabels".
	 */
	private Map<String, Object> getVelocityParamsForReport(
			Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) 
	{
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		velocityParams.put("this", this);
		velocityParams.put("i18n", i18n);
		velocityParams.put("currentProjKey", inputBean.getCurrentProjKey());
		velocityParams.put("projectKey", inputBean.getProject() != null ? inputBean.getProject().getKey() : null);
		velocityParams.put("testCycle", inputBean.getCycleId());
		velocityParams.put("testPlan", inputBean.getTpKey());
		velocityParams.put("fromDate", inputBean.getExecutionStartDate());
		velocityParams.put("toDate", inputBean.getExecutionEndDate());
		
		reportBean.keySet();
		
		// Only this entry of the outer map is read; its keys are tester names and its values their
		// statistics.
		Map<String, TestExecBasedReportStatisticsBean> statistics=reportBean.get("TesterVsDefectReport");
		velocityParams.put("orderedTesters",getOrderedTesters(statistics));
		velocityParams.put("statBeanMap", statistics);
		
		List<String> testers=new ArrayList<>();
	    Set<String> testersSet= getOrderedTesters(statistics);
	    
	        Collection<Priority> priorities =ComponentAccessor.getConstantsManager().getPriorities();
	    	velocityParams.put("priorities", priorities);
	        
			Map<String,ChartJSPieDataSet> priortyChartsObj= new LinkedHashMap<>();
		    Map<String,List<Integer>> priortyListObj= new LinkedHashMap<>();
		    Map<String,String> priortyColourObj= new LinkedHashMap<>();
		    Map<String,String> priorityIdAndName= new HashMap<String,String>();
		    
		    // All maps below are keyed by priority id
			for (Priority priorityObj : priorities) 
			{
				log.debug("priorityObj.getSequence() : "+priorityObj.getSequence());
				log.debug("priorityObj.getName() : "+priorityObj.getId());
				priortyChartsObj.put( priorityObj.getId(),  new ChartJSPieDataSet());
				priortyListObj.put( priorityObj.getId(), new ArrayList<Integer>());
				priortyColourObj.put( priorityObj.getId(), priorityObj.getStatusColor());
				priorityIdAndName.put( priorityObj.getId(), priorityObj.getName());
			}
		    		
			for(String tester: testersSet)
			{
				TestExecBasedReportStatisticsBean bean=statistics.get(tester);
			    testers.add(tester);
			    
			    // The tester's defect counts are keyed by priority name, not id, so the inner loop
			    // reads by name and writes by id; a priority absent from the map counts as 0.
			    Map<String,Integer> defectPriorityStat=bean.getDefectPriorities();
			    
			    for (Priority priorityObj : priorities)
			    {
			    	// Example: testers A then B with counts {High=2} and {High=3, Low=1}, and
			    	// priorities High then Low, give High -> [2, 3] and Low -> [0, 1].
			    	priortyListObj.get(priorityObj.getId()).add( defectPriorityStat.get(priorityObj.getName()) == null ? 0 : defectPriorityStat.get(priorityObj.getName()) );
				}	    
			}
			// The LinkedHashMap keeps the priority order returned by the constants manager, so the
			// datasets follow that order.
			for(String priorityChartObj: priortyChartsObj.keySet())
			{
				log.debug("priorityIdAndName.get(priorityChartObj) : "+priorityIdAndName.get(priorityChartObj));
				// The count list reaches getDefectKeys in its toString form, such as "[2, 3]",
				// with the priority name as label and the priority's status colour.
				priortyChartsObj.get(priorityChartObj).addDataSet(priorityIdAndName.get(priorityChartObj),getDefectKeys(priortyListObj.get(priorityChartObj).toString()), priortyColourObj.get(priorityChartObj) );			
			}
			log.debug("priortyChartsObj : "+priortyChartsObj);

			
			velocityParams.put("priortyChartsObj",priortyChartsObj);
		
	    velocityParams.put("chartlabels", getTestersName(testers));				
		return velocityParams;
	}

	@Override
	public String getEmailView(Map<String, Map<String, TestExecBasedReportStatisticsBean>> reportBean,
			TestExecutionReportInputBean inputBean) 
	{
		Map<String, Object> velocityParams = getVelocityParamsForReport(reportBean,inputBean);
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("source",  "Email");
		String html = vm.getEncodedBody("", "/templates/web/action/report/testexecution/based/tester-vs-defect-export.vm",null,velocityParams);
		log.debug("TestCycleVsDefectReportHandler : getReportView -ends "+velocityParams);
		return html;
	}

	@Override
	public String getExportFileName()
	{
		return "TesterVsDefectReport";
	}
	
	/**
	 * Joins the names with ":;" between them and none at the ends: [A, B, C] gives "A:;B:;C", a
	 * single name gives just that name, and an empty list gives an empty string.
	 */
	public String getTestersName(List<String> testers)
	{
		StringBuilder stringBuilder = new StringBuilder();
		int i =0;
		for(String tester : testers)
		{
			if(i!=0)
			stringBuilder.append(":;");
			stringBuilder.append(tester);
			i++;
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Removes every whitespace character, so "QA Team 1" becomes "QATeam1"; null yields an empty
	 * string rather than null.
	 */
	public String removeSpaceInString(String text) 
	{
		if (text != null) {
			text = text.replaceAll("\\s", "");
		} else {
			text = "";
		}
		return text;
	}

}
