/*
 * Drives builds on a Jenkins server through its JSON API and records their outcome.
 * validateService and validateBuild report whether a server or job URL answers a GET with status
 * 200. triggerBuild and triggerCycleBuild first try to fetch a CSRF crumb, then POST a build
 * request and return the Location header of the 201 reply as the callback URL. processCallback and
 * processCycleCallback take that URL: a queue URL is resolved to a build URL, the build is polled,
 * and BuildIncompleteException is thrown while it is blocked or running. A finished run step gets
 * its status and artifact attachments through TestRunManager, while a finished cycle has its XML
 * artifacts parsed into results and its detail saved through TestPlanManager.
 */
package com.zalviria.synapse.service.impl;

import com.atlassian.jira.util.json.JSONException;
import com.zalviria.synapse.automation.bean.AutomationResultBean;
import com.zalviria.synapse.bean.AutomationAppOutputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailInputBean;
import com.zalviria.synapse.bean.AutomationBuildDetailOutputBean;
import com.zalviria.synapse.bean.AutomationRunStepInputBean;
import com.zalviria.synapse.bean.AutomationRunStepOutputBean;
import com.zalviria.synapse.constant.PluginConstant;
import com.zalviria.synapse.enums.AutomationRunStepEnum;
import com.zalviria.synapse.enums.TestRunStatusEnum;
import com.zalviria.synapse.exception.ApplicationAccessException;
import com.zalviria.synapse.exception.BuildIncompleteException;
import com.zalviria.synapse.exception.UnexpectedStatusCodeException;
import com.zalviria.synapse.helper.AttachmentFile;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.manager.impl.TestPlanManagerHelper;
import com.zalviria.synapse.service.AutomationParserHandlerFactory;
import com.zalviria.synapse.service.JenkinsService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Talks to a Jenkins server over its JSON API: it checks connections and jobs, triggers builds,
 * and polls their results into run steps or automation cycle details.
 */
public class DefaultJenkinsService extends AbstractIntegrationService implements JenkinsService {

	private static final Logger log = Logger.getLogger(DefaultJenkinsService.class);

	/**
	 * Stores run step state and attachments, and is also handed to TestPlanManagerHelper in the
	 * cycle flow.
	 */
	private final TestRunManager testRunManager;
	/**
	 * Used here only to write AutomationBuildDetailInputBean updates for cycle builds.
	 */
	private final TestPlanManager testPlanManager;
	/**
	 * Used here only to build the TestPlanManagerHelper that applies parsed cycle results.
	 */
	private final TestCaseManager testCaseManager;
	/**
	 * Used only when parsing XML artifacts of cycle builds.
	 */
	private AutomationParserHandlerFactory handlerFactory;

	public DefaultJenkinsService(TestRunManager testRunManager, TestPlanManager testPlanManager, TestCaseManager testCaseManager, AutomationParserHandlerFactory handlerFactory) {
		this.testRunManager = testRunManager;
		this.handlerFactory = handlerFactory;
		this.testPlanManager = testPlanManager;
		this.testCaseManager = testCaseManager;
	}
	/**
	 * Does a GET on the restified URL with the given credentials. Status 200 gives true. Any other
	 * status, or an IOException, gives false, so no exception leaves this method.
	 */
	@Override
	public boolean validateService(String url,String userName,String password) {
		if(log.isDebugEnabled()){
			log.debug ("Validating Service with URL:"+url+" for user:"+userName);
		}
		try {
			HttpResponse response = doGet (restify (url), userName, password);

			log.debug ("Status code : "+response.getStatusLine ().getStatusCode ());
			if (response.getStatusLine ().getStatusCode () == 200) {
				return true;
			}
			return false;
		} catch (IOException e) {
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			return false;
		}


	}

	@Override
	public boolean validateBuild(AutomationAppOutputBean appBean, String buildKey){
		if(log.isDebugEnabled()){
			log.debug ("Validating Build with for App:"+appBean+" for buildKey:"+buildKey);
		}
		try {
			// encodeBuildKey keeps "/" unencoded, so a key with slashes maps to nested path
			// segments under "/job/".
			String url = new StringBuffer ().append (appBean.getBaseUrl ()).append ("/job/").append (encodeBuildKey (buildKey)).toString ();
			HttpResponse response = doGet(restify (url), appBean.getUserName (), appBean.getPassword ());

			if (response.getStatusLine ().getStatusCode () == 200) {
				return true;
			}
			else {
				log.debug ("Returned Status Code : "+response.getStatusLine ().getStatusCode ());
				return false;
			}
		} catch (IOException e) {
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			return false;
		}
	}

	@Override
	protected String restify(String url) {
		if(url != null){
			if(!url.endsWith ("/")){
				url = url + "/";
			}
			return url + "api/json";
		}
		return url;
	}


	/**
	 * Returns the Location header of a 201 reply. processCallback later compares this value
	 * against baseUrl + "/queue" to decide how to poll it.
	 */
	@Override
	public String triggerBuild(AutomationRunStepOutputBean aRunStepBean) throws ApplicationAccessException{
		if(log.isDebugEnabled()){
			log.debug ("Triggers Build in automation Run step :"+aRunStepBean);
		}
		try {

			// Check if CSRF is enabled, if is, make the initial call to get the headers

			String urlForCrumb = new StringBuffer ().append (aRunStepBean.getAutomationAppBean ().getBaseUrl ()).append ("/crumbIssuer/api/json").toString ();
			// Stays empty when the crumb lookup fails, so the build POST is then sent without a
			// crumb header.
			List<Header> additionalHeaders = new ArrayList<Header> ();
			try {
				String crumbJson = doGetAsJSON (urlForCrumb, aRunStepBean.getAutomationAppBean ().getUserName (), aRunStepBean.getAutomationAppBean ().getPassword ());

				// The crumb issuer reports the header name in crumbRequestField and its value in
				// crumb. The header is sent back under that name with the build POST.
				additionalHeaders.add (new BasicHeader (getValueFromJSONString (crumbJson, "crumbRequestField"), getValueFromJSONString (crumbJson, "crumb")));

			} catch (UnexpectedStatusCodeException ex) {
				log.debug ("CSRF is not enabled, no need for any headers to be sent");
			} catch (JSONException ex) {
				// A crumb reply that cannot be parsed is logged, and the trigger goes on without a
				// header.
				log.warn ("JSON parse exception while parsing for CSRF Crumb");
				log.debug (ex.getMessage (), ex);
			}

			// delay=0sec asks Jenkins to queue the build with no quiet period.
			String url = new StringBuffer ().append (aRunStepBean.getAutomationAppBean ().getBaseUrl ()).append ("/job/").append (encodeBuildKey (aRunStepBean.getTriggerKey ())).append ("/build").append ("?delay=0sec").toString ();
			// The POST has a null body; the crumb header, if any, is the only extra header.
			HttpResponse response = doPost (url, aRunStepBean.getAutomationAppBean ().getUserName (), aRunStepBean.getAutomationAppBean ().getPassword (), null, additionalHeaders);

			// Only status 201 leads to a result. Any other status is raised as
			// UnexpectedStatusCodeException and then wrapped.
			if (response.getStatusLine ().getStatusCode () == 201) {
				Header locationHeader = response.getFirstHeader ("Location");
				if (locationHeader != null) {
					return locationHeader.getValue ();
				}
				else {
					log.warn ("Location Header not found, something wrong, trigger is treated as FAILURE");
					log.debug ("Response Headers : "+Arrays.asList (response.getAllHeaders ()));
					throw new ApplicationAccessException ("Location Header not found");
				}

			}
			else {
				// The body is drained before throwing, so the HTTP connection is not left holding
				// unread content.
				EntityUtils.consume (response.getEntity ());
				throw new UnexpectedStatusCodeException (response.getStatusLine ().getStatusCode ());
			}
		} catch (IOException | UnexpectedStatusCodeException e) {
			// Both I/O and status failures reach the caller as ApplicationAccessException carrying
			// only the message.
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			throw new ApplicationAccessException (e.getMessage ());
		}
	}

	/**
	 * Works in two stages. A queue URL is first read for its "blocked" flag and its
	 * "executable.url" build URL. The build URL is then read for "building" and "result". Nothing
	 * is stored while the item is blocked.
	 */
	@Override
	public void processCallback(AutomationRunStepInputBean aRunStepBean) throws ApplicationAccessException, BuildIncompleteException {
		if(log.isDebugEnabled()){
			log.debug ("Processing Callback URL :"+aRunStepBean.getCallbackUrl ());
		}
		try{
			String jsonString = null;
			// Set when the build URL was just resolved from the queue in this call, so it can be
			// saved if the build is still running.
			boolean callbackURLUpdateRequired = false;

			if (aRunStepBean.getCallbackUrl ().startsWith (aRunStepBean.getAutomationAppBean ().getBaseUrl () + "/queue")) {
				String queueItemUrl = new StringBuffer ().append (restify (aRunStepBean.getCallbackUrl ())).toString ();

				try {
					jsonString = doGetAsJSON (queueItemUrl, aRunStepBean.getAutomationAppBean ().getUserName (), aRunStepBean.getAutomationAppBean ().getPassword ());
				} catch (UnexpectedStatusCodeException e) {
					log.debug (e.getMessage (), e);
					// A queue item that can no longer be read resets the step to READY and
					// NOT_TESTED with a null callback URL, then reports the build as incomplete.
					testRunManager.updateAutomationRunStep (aRunStepBean.getID (), null, AutomationRunStepEnum.READY.getValue (), aRunStepBean.getTriggerKey (), TestRunStatusEnum.NOT_TESTED.getName (), aRunStepBean.getLastExecutorId (), false);
					throw new BuildIncompleteException ();
				}

				// Null or blank JSON from the queue item fails the step instead of being read as
				// not blocked.
				if (jsonString != null && jsonString.trim ().length () != 0) {
					log.debug ("JSON String returned :" + jsonString);
				}
				else {
					log.warn ("No JSON read in the queue item get, trigger is treated as FAILURE");
					log.debug ("Queue Item URL to read call back:" + queueItemUrl);
					throw new ApplicationAccessException ("Unexpected JSON string received");
				}

				// new Boolean(String) is true only for "true", ignoring case. A missing "blocked"
				// value therefore counts as not queued.
				boolean isQueued = new Boolean (getValueFromJSONString (jsonString, "blocked"));

				if (isQueued) {
					log.debug ("Build is still QUEUED, waiting for current build to finish");
					throw new BuildIncompleteException ();
				}
				else {
					// Only an absolute http or https URL is accepted as the build URL. A null or
					// relative value fails the step.
					String callbackUrl = getValueFromJSONString (jsonString, "executable.url");
					if (callbackUrl != null && (callbackUrl.startsWith ("http://") || callbackUrl.startsWith ("https://"))) {
						// The bean is updated in memory so the build poll below reads the new URL.
						aRunStepBean.setCallbackUrl (callbackUrl);
						callbackURLUpdateRequired = true;
					}
					else {
						log.warn ("Invalid Callback URL read from the queue item get, trigger is treated as FAILURE");
						log.debug ("Callback URL : " + callbackUrl);
						throw new ApplicationAccessException ("Invalid Callback URL :" + callbackUrl);
					}
				}
			}

			jsonString = doGetAsJSON (restify (aRunStepBean.getCallbackUrl ()), aRunStepBean.getAutomationAppBean ().getUserName (), aRunStepBean.getAutomationAppBean ().getPassword ());

			if (jsonString != null && jsonString.trim ().length () != 0) {
				log.debug ("JSON String returned :" + jsonString);
			}
			else {
				log.warn ("No JSON read in the callback URL get, processing is treated as FAILURE");
				log.debug ("Callback URL to read call back:" + aRunStepBean.getCallbackUrl ());
				throw new ApplicationAccessException ("Unexpected JSON string received");
			}

			// As with "blocked", a missing "building" value counts as finished.
			boolean isBuilding = new Boolean (getValueFromJSONString (jsonString, "building"));

			if (isBuilding) {
				log.debug ("Build is still RUNNING, waiting for next turn");
				// The resolved build URL is saved only while the build is still running. When the
				// build has finished it is saved by the final update below.
				if(callbackURLUpdateRequired) {
					testRunManager.updateAutomationRunStep (aRunStepBean.getID (),aRunStepBean.getCallbackUrl (), aRunStepBean.getExecutionState ().getValue (), aRunStepBean.getTriggerKey (), aRunStepBean.getStatus (), aRunStepBean.getLastExecutorId (), false);
				}
				// The step keeps its stored state, apart from the URL saved just above.
				throw new BuildIncompleteException ();
			}
			else {
				String result = getValueFromJSONString (jsonString, "result");
				// Any other result, including a missing one, marks the step FAILED.
				if ("SUCCESS".equals (result)) {
					log.debug ("SUCCESS Build");
					aRunStepBean.setStatus (TestRunStatusEnum.PASSED.getName ());
				}
				else {
					log.debug ("Received Build Result :" + result);
					aRunStepBean.setStatus (TestRunStatusEnum.FAILED.getName ());
				}
				// The in-memory bean is set to FINISHED before the stored update, which reads its
				// state from the bean.
				aRunStepBean.setExecutionState (AutomationRunStepEnum.FINISHED);
				// The status is stored before artifacts are fetched. An artifact I/O failure
				// afterwards still throws, but the result is already saved.
				testRunManager.updateAutomationRunStep (aRunStepBean.getID (),aRunStepBean.getCallbackUrl (), aRunStepBean.getExecutionState ().getValue (), aRunStepBean.getTriggerKey (), aRunStepBean.getStatus (), aRunStepBean.getLastExecutorId (), true);

				// Collects the relativePath of every entry in the build's artifacts array. A build
				// with no artifacts yields no attachments.
				List<String> artifactPaths = getMultiValueFromJSONString (jsonString, "artifacts.relativePath");
				log.info("Artifact paths:"+artifactPaths);

				if (artifactPaths != null && artifactPaths.size () > 0) {
					for (String artifactPath : artifactPaths) {
						log.info("Artifact path is:"+artifactPath);
						// The relative path is encoded as a path. For example, "reports/my result.xml"
						// becomes "reports/my%20result.xml".
						String artifactURL = new StringBuffer ().append (aRunStepBean.getCallbackUrl ()).append ("/artifact/").append (encodeBuildKey (artifactPath)).toString ();
						log.info("Raising GET request using URL:'"+artifactURL+"' for the user "+aRunStepBean.getAutomationAppBean ().getUserName ());

						// Each artifact is fetched in its own GET with the application's
						// credentials.
						HttpResponse response = doGet (artifactURL, aRunStepBean.getAutomationAppBean ().getUserName (), aRunStepBean.getAutomationAppBean ().getPassword ());

						if (response.getStatusLine ().getStatusCode () == 200) {
							// getContentLength returns a negative value when the length is
							// unknown, so such artifacts pass this check.
							if (response.getEntity ().getContentLength () > PluginConstant.SYNAPSE_ATTACHMENT_FILE_LIMIT) {
								log.error ("Artifact file size is bigger than allowed Synapse Limit of 10MB. Artifact URL:" + artifactURL);
								continue;
							}
							// Oversized artifacts and non-200 responses are skipped. Every other
							// artifact becomes an attachment of the step.
							AttachmentFile attachmentFile = new AttachmentFile (getFileNameFromPath (artifactPath), response.getEntity ().getContentType ().getValue (), response.getEntity ().getContent ());
							// Attachments are added one at a time. An IOException on a later
							// artifact ends the loop, but the earlier attachments stay stored.
							testRunManager.addAutomationRunAttachment (aRunStepBean.getID (), attachmentFile);
						}
						else {
							log.error ("Invalid response code received for URL GET :" + artifactURL);
							log.warn ("Status code is '" + response.getStatusLine ().getStatusCode ());
						}
					}
				}
			}
		}catch (IOException | UnexpectedStatusCodeException | JSONException e) {
			// Unlike the cycle flow, this error path writes no state before wrapping the error in
			// ApplicationAccessException.
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			throw new ApplicationAccessException (e.getMessage ());
		}

	}

	/**
	 * For example, "my folder/job x" becomes "my%20folder/job%20x".
	 */
	private String encodeBuildKey(String key) throws IOException{
		// URLEncoder encodes spaces as + and / as %2F; turn them back into %20 and / for the job path
		return URLEncoder.encode (key, "UTF-8" ).replaceAll ("\\+", "%20").replaceAll ("%2F", "/");
	}

	/**
	 * Same crumb-then-POST sequence as triggerBuild, but the server, credentials and trigger key
	 * come from the cycle bean. Only a 201 reply with a Location header returns a URL.
	 */
	@Override
	public String triggerCycleBuild(AutomationBuildDetailOutputBean automationcycle) throws ApplicationAccessException {
		if(log.isDebugEnabled()){
			log.debug ("Triggers Build in automation cycle :"+automationcycle);
		}
		try {

			// Check if CSRF is enabled, if is, make the initial call to get the headers

			String urlForCrumb = new StringBuffer ().append (automationcycle.getAutomationAppBean ().getBaseUrl ()).append ("/crumbIssuer/api/json").toString ();
			// Left empty if the crumb lookup fails, and the POST then goes without a crumb header.
			List<Header> additionalHeaders = new ArrayList<Header> ();
			try {
				String crumbJson = doGetAsJSON (urlForCrumb, automationcycle.getAutomationAppBean ().getUserName (), automationcycle.getAutomationAppBean ().getPassword ());

				additionalHeaders.add (new BasicHeader (getValueFromJSONString (crumbJson, "crumbRequestField"), getValueFromJSONString (crumbJson, "crumb")));

			} catch (UnexpectedStatusCodeException ex) {
				log.debug ("CSRF is not enabled, no need for any headers to be sent");
			} catch (JSONException ex) {
				log.warn ("JSON parse exception while parsing for CSRF Crumb");
				log.debug (ex.getMessage (), ex);
			}

			String url = new StringBuffer ().append (automationcycle.getAutomationAppBean ().getBaseUrl ()).append ("/job/").append (encodeBuildKey (automationcycle.getTriggerKey ())).append ("/build").append ("?delay=0sec").toString ();
			HttpResponse response = doPost (url, automationcycle.getAutomationAppBean ().getUserName (), automationcycle.getAutomationAppBean ().getPassword (), null, additionalHeaders);

			if (response.getStatusLine ().getStatusCode () == 201) {
				Header locationHeader = response.getFirstHeader ("Location");
				if (locationHeader != null) {
					return locationHeader.getValue ();
				}
				else {
					log.warn ("Location Header not found, something wrong, trigger is treated as FAILURE");
					log.debug ("Response Headers : "+Arrays.asList (response.getAllHeaders ()));
					throw new ApplicationAccessException ("Location Header not found");
				}

			}
			else {
				// Drains the unread body before the status is raised as an error.
				EntityUtils.consume (response.getEntity ());
				throw new UnexpectedStatusCodeException (response.getStatusLine ().getStatusCode ());
			}
		} catch (IOException | UnexpectedStatusCodeException e) {
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			throw new ApplicationAccessException (e.getMessage ());
		}
	}
	/**
	 * Polls a cycle build in the same two stages as processCallback, but stores state in
	 * automation build details. A finished build's XML artifacts are parsed into test run results.
	 * I/O, status and JSON failures mark the detail ERRORED before rethrowing.
	 */
	@Override
	public void processCycleCallback(AutomationBuildDetailOutputBean buildDetailOutputBean) throws ApplicationAccessException, BuildIncompleteException{
		if(log.isDebugEnabled()){
			log.debug ("Processing Callback URL :"+buildDetailOutputBean.getCallBackUrl ());
		}
		try{
			String jsonString = null;
			boolean callbackURLUpdateRequired = false;
			// Holds the build URL resolved from the queue. For a non-queue callback it stays null
			// until it is filled in below.
			String callbackURL = null;

			if (buildDetailOutputBean.getCallBackUrl ().startsWith (buildDetailOutputBean.getAutomationAppBean ().getBaseUrl () + "/queue")) {
				String queueItemUrl = new StringBuffer ().append (restify (buildDetailOutputBean.getCallBackUrl ())).toString ();

				try {
					jsonString = doGetAsJSON (queueItemUrl, buildDetailOutputBean.getAutomationAppBean ().getUserName (), buildDetailOutputBean.getAutomationAppBean ().getPassword ());
				} catch (UnexpectedStatusCodeException e) {
					// A queue item that can no longer be read resets the detail to READY and
					// NOT_TESTED.
					log.debug (e.getMessage (), e);
					AutomationBuildDetailInputBean buildDetailInputBean = new  AutomationBuildDetailInputBean();
					log.debug ("buildDetailOutputBean.getID() in expection block: "+buildDetailOutputBean.getID());
					buildDetailInputBean.setId(buildDetailOutputBean.getID());
					buildDetailInputBean.setExecutionState(AutomationRunStepEnum.READY);
					buildDetailInputBean.setAutoStatus(TestRunStatusEnum.NOT_TESTED.getName ());
					testPlanManager.updateAutomationDetail(buildDetailInputBean);
					throw new BuildIncompleteException ();
				}

				if (jsonString != null && jsonString.trim ().length () != 0) {
					log.debug ("JSON String returned :" + jsonString);
				}
				else {
					log.warn ("No JSON read in the queue item get, trigger is treated as FAILURE");
					log.debug ("Queue Item URL to read call back:" + queueItemUrl);
					throw new ApplicationAccessException ("Unexpected JSON string received");
				}

				// Same rule as in processCallback: only the text "true", ignoring case, means the
				// item is still blocked.
				boolean isQueued = new Boolean (getValueFromJSONString (jsonString, "blocked"));

				if (isQueued) {
					log.debug ("Build is still QUEUED, waiting for current build to finish");
					throw new BuildIncompleteException ();
				}
				else {
					// The queue item's executable.url is the build's own URL once Jenkins has
					// started it.
					callbackURL = getValueFromJSONString (jsonString, "executable.url");
					log.debug ("Callback URL : "+callbackURL);
					if (callbackURL != null && (callbackURL.startsWith ("http://") || callbackURL.startsWith ("https://"))) {
						// Unlike the run step flow, the resolved build URL is saved at once, with
						// the state RUNNING.
						AutomationBuildDetailInputBean buildDetailInputBean = new  AutomationBuildDetailInputBean();
						buildDetailInputBean.setId(buildDetailOutputBean.getID());
						buildDetailInputBean.setExecutionState(AutomationRunStepEnum.RUNNING);
						buildDetailInputBean.setAutoStatus(TestRunStatusEnum.NOT_TESTED.getName ());
						buildDetailInputBean.setCallBackUrl(callbackURL);
						testPlanManager.updateAutomationDetail(buildDetailInputBean);
						callbackURLUpdateRequired = true;
					}
					else {
						log.warn ("Invalid Callback URL read from the queue item get, trigger is treated as FAILURE");
						throw new ApplicationAccessException ("Invalid Callback URL :" + callbackURL);
					}
				}
			}
			// Non-queue callback URLs are polled directly.
			if(callbackURL == null){
				callbackURL = buildDetailOutputBean.getCallBackUrl();
			}

			// Polls the resolved build URL if there is one, otherwise the stored callback URL.
			jsonString = doGetAsJSON (restify (callbackURL), buildDetailOutputBean.getAutomationAppBean ().getUserName (), buildDetailOutputBean.getAutomationAppBean ().getPassword ());

			if (jsonString != null && jsonString.trim ().length () != 0) {
				log.debug ("JSON String returned :" + jsonString);
			}
			else {
				log.warn ("No JSON read in the callback URL get, processing is treated as FAILURE");
				log.debug ("Callback URL to read call back:" + buildDetailOutputBean.getCallBackUrl ());
				throw new ApplicationAccessException ("Unexpected JSON string received");
			}

			boolean isBuilding = new Boolean (getValueFromJSONString (jsonString, "building"));

			if (isBuilding) {
				log.debug ("Build is still RUNNING, waiting for next turn");
				// Nothing is written here. A URL resolved from the queue in this call was already
				// saved with RUNNING.
				throw new BuildIncompleteException ();
			}
			else {
				String result = getValueFromJSONString (jsonString, "result");
				// Starts a fresh update bean that carries only the id and status until the
				// finished write below fills in the rest.
				AutomationBuildDetailInputBean buildDetailInputBean = new  AutomationBuildDetailInputBean();
				buildDetailInputBean.setId(buildDetailOutputBean.getID());
				if ("SUCCESS".equals (result)) {
					log.debug ("SUCCESS Build");
					buildDetailInputBean.setAutoStatus(TestRunStatusEnum.PASSED.getName ());
				}
				else {
					log.debug ("Received Build Result :" + result);
					buildDetailInputBean.setAutoStatus(TestRunStatusEnum.FAILED.getName ());
				}
				List<String> artifactPaths = getMultiValueFromJSONString (jsonString, "artifacts.relativePath");

				// Artifact URLs here start from the build's own "url" field. Each relative path is
				// encoded as a path. For example, "reports/my result.xml" becomes "reports/my%20result.xml".
				String artifactURLBasic = getValueFromJSONString (jsonString, "url");

				// Becomes true once any artifact answers 200, whether or not it was XML.
				boolean parsedArtifacts = false;
				if (artifactPaths != null && artifactPaths.size () > 0) {
					for (String artifactPath : artifactPaths) {
						String artifactURL = new StringBuffer ().append (artifactURLBasic).append ("/artifact/").append (encodeBuildKey (artifactPath)).toString ();

						HttpResponse response = doGet (artifactURL, buildDetailOutputBean.getAutomationAppBean ().getUserName (), buildDetailOutputBean.getAutomationAppBean ().getPassword ());

						if (response.getStatusLine ().getStatusCode () == 200) {
							// Only content type exactly "application/xml" is parsed into results.
							// Any other 200 response still counts as handled.
							if(response.getEntity ().getContentType ().getValue ().equals ("application/xml")) {

								// handlerFactory and the cycle's test type decide how the XML is
								// parsed. The helper then updates run status for this cycle and
								// executor. Each XML artifact triggers its own update.
								AutomationResultBean resultBean = parseTestResult (response.getEntity ().getContent (), handlerFactory, buildDetailOutputBean.getTestType ());
								TestPlanManagerHelper managerHelper = new TestPlanManagerHelper (resultBean, testRunManager, testCaseManager);
								managerHelper.updateRunStatus (buildDetailOutputBean.getCycleId (), buildDetailOutputBean.getExecutorId ());
							}
							parsedArtifacts = true;

						}
						else {
							log.error ("Invalid response code received for URL GET :" + artifactURL);
						}
					}
				}

				// If artifacts exist but none answered 200, nothing is written, including the
				// PASSED or FAILED status, and the method returns normally.
				if(parsedArtifacts || artifactPaths == null || artifactPaths.size ()==0) {
					// The finished write stores the callback URL, application, trigger key and
					// executor together with the status chosen above.
					buildDetailInputBean.setExecutionState(AutomationRunStepEnum.FINISHED);
					buildDetailInputBean.setApplicationId(buildDetailOutputBean.getAutomationAppBean().getID());
					buildDetailInputBean.setId(buildDetailOutputBean.getID());
					buildDetailInputBean.setCallBackUrl(callbackURL);
					buildDetailInputBean.setTriggerKey(buildDetailOutputBean.getTriggerKey());
					buildDetailInputBean.setExecutorId(buildDetailOutputBean.getExecutorId());
					testPlanManager.updateAutomationDetail(buildDetailInputBean);
				}
			}

		}catch (IOException | UnexpectedStatusCodeException | JSONException e) {
			// BuildIncompleteException and the ApplicationAccessExceptions thrown above do not
			// reach this block, so they leave the stored state unchanged.
			log.error (e.getMessage ());
			log.debug (e.getMessage (), e);
			// The error write sets ERRORED and NOT_TESTED and sets no callback URL on the bean,
			// then the error is rethrown as ApplicationAccessException.
			AutomationBuildDetailInputBean buildDetailInputBean = new  AutomationBuildDetailInputBean();
			buildDetailInputBean.setExecutionState(AutomationRunStepEnum.ERRORED);
			buildDetailInputBean.setApplicationId(buildDetailOutputBean.getAutomationAppBean().getID());
			buildDetailInputBean.setAutoStatus(TestRunStatusEnum.NOT_TESTED.getName ());
			buildDetailInputBean.setId(buildDetailOutputBean.getID());
			buildDetailInputBean.setTriggerKey(buildDetailOutputBean.getTriggerKey());
			buildDetailInputBean.setExecutorId(buildDetailOutputBean.getExecutorId());
			testPlanManager.updateAutomationDetail(buildDetailInputBean);
			throw new ApplicationAccessException (e.getMessage ());
		}

	}

}
