/*
 * Renders requirement baseline views to HTML through Jira's Velocity manager. Each method builds a
 * default Velocity context, adds the context path and i18n helper, and renders one of four
 * templates. getBaselineComparisons pairs the items of two baselines by requirement issue id and
 * renders a version comparison for each pair. It then renders a one-sided row for each item left
 * unmatched and concatenates all the output. The methods are static and share only the template
 * path constants.
 */
package com.zalviria.synapserm.helper;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.velocity.VelocityManager;
import com.zalviria.synapserm.bean.BaselineComparisonInputBean;
import com.zalviria.synapserm.bean.BaselineDisplayBean;
import com.zalviria.synapserm.bean.BaselineItemDisplayBean;
import com.zalviria.synapserm.bean.CompareVersionBean;
import com.zalviria.synapserm.bean.GroupOutputBean;
import com.zalviria.synapserm.util.PluginUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BaselineHelper {
	private static final Logger log = Logger.getLogger(BaselineHelper.class);
	
	/**
	 * Full classpath template paths, because getEncodedBody is called with an empty template
	 * directory.
	 */
	private static String ALL_BASELINE_VIEW = "/templates/web/panel/requirement/all-baselines-view.vm";
	private static String ALL_BASELINE_DETAILS_VIEW = "/templates/web/panel/requirement/baseline-details-view.vm";
	private static String COMPARE_BASELINES_VIEW = "/templates/web/panel/requirement/compare-baselines-view.vm";
	private static String NO_ISSUE_VIEW = "/templates/web/version/no-issue-view.vm";
	

	/**
	 * get all baselines in html format ..
	 */
	public static String getBaselinesHtml(Map<GroupOutputBean, List<BaselineDisplayBean>> groups, String contextPath, I18nHelper i18nHelper){
		String html = "";
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("i18n", i18nHelper);
		// A null or empty map leaves "groups" out of the context, so the template sees it as
		// undefined rather than empty.
		if(groups != null && groups.size() > 0){
			velocityParams.put("groups", groups);
		}
		
		html = vm.getEncodedBody("", ALL_BASELINE_VIEW, null, velocityParams);
		return html;
	}
	
	
	/**
	 * get all baseline details in html format
	 */
	public static String getBaselineDetailsHtml(Collection<BaselineItemDisplayBean> baselineItemDisplayBeans, 
			String contextPath, String pluginKey, I18nHelper i18nHelper){
		String html = "";
		
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		if(baselineItemDisplayBeans != null && baselineItemDisplayBeans.size() > 0){
			for(BaselineItemDisplayBean displayBean : baselineItemDisplayBeans){
				// Each bean gets the key from PluginUtil, while the pluginKey argument is placed
				// in the context separately under "pluginKey".
				displayBean.setPluginKey(PluginUtil.getPluginKey());
			}
		}
		velocityParams.put("baselineItemDetails", baselineItemDisplayBeans);
		velocityParams.put("contextPath", contextPath);
		velocityParams.put("pluginKey", pluginKey);
		velocityParams.put("i18n", i18nHelper);
		html = vm.getEncodedBody("", ALL_BASELINE_DETAILS_VIEW, null, velocityParams);
		return html;
	}
	
	
	/**
	 * compares all items in each baseline
	 */
	public static String getBaselineComparisons(BaselineComparisonInputBean baselineComparisonInputBean,
			String contextPath, I18nHelper i18n){

		String html = "";
		Map<String, Object> velocityParams = ComponentAccessor.getVelocityParamFactory().getDefaultVelocityParams();
		VelocityManager vm = ComponentAccessor.getVelocityManager();
		velocityParams.put("contextPath", contextPath);
		
		velocityParams.put("i18n", i18n);

		// Raw casts assume both collections are Lists of BaselineItemDisplayBean, which must be
		// Comparable for the in-place sorts below.
		List<BaselineItemDisplayBean> baseline1Items = (List)baselineComparisonInputBean.getBaseline1Items();
		List<BaselineItemDisplayBean> baseline2Items = (List)baselineComparisonInputBean.getBaseline2Items();
		
		Collections.sort(baseline1Items);
		Collections.sort(baseline2Items);
		
		// Nested scan matches each left item against the right list by issue id, and every matched
		// pair is removed from both lists.
		int outerCounter = 0;
		while(outerCounter<baseline1Items.size()){
			
			BaselineItemDisplayBean baseline1Item = baseline1Items.get(outerCounter);
			
			int innerCounter=0;
			
			while(innerCounter<baseline2Items.size()){
				
				BaselineItemDisplayBean baseline2Item = baseline2Items.get(innerCounter);
				
				Issue leftIssue = baseline1Item.getRequirement();
				Issue rightIssue = baseline2Item.getRequirement();
				
				if(leftIssue.getId().equals(rightIssue.getId())){
					//compare
					try {
						// A fresh helper is built for every matched pair from the services carried
						// in the input bean.
						CompareVersionHelper compareVersionHelper = new CompareVersionHelper(baselineComparisonInputBean.getVersionService(), 
								baselineComparisonInputBean.getDateFieldFormat(), baselineComparisonInputBean.getDateTimeFormatterFactory(), 
								baselineComparisonInputBean.getFieldVisibilityManager(), baselineComparisonInputBean.getSearchLinkGenerator(), 
								baselineComparisonInputBean.getLabelUtil(), i18n, baselineComparisonInputBean.getPermissionManager());
						// Compares the same requirement at the two version numbers recorded in
						// each baseline.
						CompareVersionBean compareVersionBean = compareVersionHelper.getCompareVersion(leftIssue.getId(), rightIssue.getId(), baseline1Item.getVersion().getVersionNo(), baseline2Item.getVersion().getVersionNo());
						
						// The one context map is reused across iterations, so each render
						// overwrites the previous pair's values before rendering.
						velocityParams.put("compareVersionBean", compareVersionBean);
						velocityParams.put("leftIssue", baseline1Item.getRequirement());
						velocityParams.put("rightIssue", baseline2Item.getRequirement());
						
						html+= vm.getEncodedBody("", COMPARE_BASELINES_VIEW, null, velocityParams);
						
					} catch (Exception e) {
						// The full stack trace is logged only at debug level, and the error level
						// gets just the message.
						log.debug(e.getMessage(), e);
						log.error(e.getMessage());
						// A pair whose comparison failed is shown with the requirement on both sides.
						velocityParams.put("issue1", leftIssue);
						velocityParams.put("issue2", rightIssue);
						html+= vm.getEncodedBody("", NO_ISSUE_VIEW, null, velocityParams);
					}
					
					// The pair is removed even if the comparison threw.
					baseline1Items.remove(outerCounter--);
					baseline2Items.remove(innerCounter);
					// Only the first right-side match is taken, which avoids reading the inner
					// list after its removal.
					break;
				}
				
				++innerCounter;
			}
			++outerCounter;
		}
		
		// Clears any issue2 left from a failed comparison, so leftover left-side items render with
		// an empty right side.
		velocityParams.put("issue2", null);
		if(baseline1Items != null && baseline1Items.size() > 0){
			for(BaselineItemDisplayBean baseline1Item : baseline1Items){
				velocityParams.put("issue1", baseline1Item.getRequirement());
				html+= vm.getEncodedBody("", NO_ISSUE_VIEW, null, velocityParams);
			}
		}
		
		// Clears issue1 for the same reason before rendering the items found only on the right.
		velocityParams.put("issue1", null);
		if(baseline2Items != null && baseline2Items.size() > 0){
			for(BaselineItemDisplayBean baseline2Item : baseline2Items){
				velocityParams.put("issue2", baseline2Item.getRequirement());
				html+= vm.getEncodedBody("", NO_ISSUE_VIEW, null, velocityParams);
			}
		}
		
		return html;
	}
	
}
