/*
 * Connects the plugin to a Bamboo server's REST API. It checks that a server or build key answers,
 * queues builds, and later reads each queued build's result to record pass or fail and its
 * artifacts. Every server URL starts from restify, which adds rest/api/latest/ to the configured
 * base URL. The trigger methods POST to queue/<key> and return the reply's link.href, which the
 * matching callback method later GETs with ?expand=artifacts added. Run-step callbacks store
 * status, comments and attachments through the test run manager. Cycle callbacks parse XML results
 * found in HTML artifact listings, apply them to the cycle's runs, then save the build detail
 * through the test plan manager.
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
import com.zalviria.synapse.helper.SynapseHTMLParserHelper;
import com.zalviria.synapse.manager.TestCaseManager;
import com.zalviria.synapse.manager.TestPlanManager;
import com.zalviria.synapse.manager.TestRunManager;
import com.zalviria.synapse.manager.impl.TestPlanManagerHelper;
import com.zalviria.synapse.service.AutomationParserHandlerFactory;
import com.zalviria.synapse.service.BambooService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Talks to a Bamboo server over its REST API. The trigger methods queue a build and return the
 * callback URL that the callback methods later poll. Polling an unfinished build ends in
 * BuildIncompleteException so the caller can retry.
 */
public class DefaultBambooService extends AbstractIntegrationService implements BambooService {

	/**
	 * Each debug message that builds a long string sits behind isDebugEnabled. Error paths log
	 * only the message at error level and the full stack trace at debug level.
	 */
	private static final Logger log = Logger
			.getLogger(DefaultBambooService.class);

	/**
	 * Manager for test runs
	 */
	private final TestRunManager testRunManager;
	/**
	 * Only processCycleCallback uses this, to save the build detail as FINISHED or ERRORED.
	 */
	private final TestPlanManager testPlanManager;
	/**
	 * Manager for test cases
	 */
	private final TestCaseManager testCaseManager;
	/**
	 * Factory for the automation result parsers.
	 */
	private AutomationParserHandlerFactory handlerFactory;

	/**
	 * Stores the four collaborators and does nothing else. The handler factory is read only in
	 * processCycleCallback, where it is passed to parseTestResult to pick the parser for the
	 * detail's test type.
	 */
	public DefaultBambooService(final TestRunManager testRunManager, TestPlanManager testPlanManager, final TestCaseManager testCaseManager,
			final AutomationParserHandlerFactory handlerFactory) {
		this.testRunManager = testRunManager;
		this.handlerFactory = handlerFactory;
		this.testPlanManager = testPlanManager;
		this.testCaseManager = testCaseManager;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalviria.synapse.service.BambooService#validateService(java.lang
	 * .String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean validateService(String url, String userName,
			String password) {
		if (log.isDebugEnabled()) {
			log.debug("Validating Service with URL:" + url + " for user:"
					+ userName);
		}

		try {
			url = restify(url) + "info";

			// doGet is inherited and may throw IOException. That exception is caught below and
			// turned into false rather than rethrown.
			HttpResponse response = doGet(url, userName, password);
			log.debug("Status code : " + response.getStatusLine().getStatusCode());
			// Only an exact 200 counts as valid. Any other code, such as a 401 for rejected
			// credentials or a 302 redirect, returns false.
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			return true;
		} catch (IOException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalviria.synapse.service.BambooService#validateBuild(com.zalviria.synapse.bean.AutomationAppOutputBean,
	 * java.lang.String)
	 */
	@Override
	public boolean validateBuild(AutomationAppOutputBean appBean,
			String buildKey) {
		if (log.isDebugEnabled()) {
			log.debug("Validating Build with for App:" + appBean
					+ " for buildKey:" + buildKey);
		}
		try {
			// The build counts as valid only if GET .../rest/api/latest/result/<buildKey> answers
			// 200. Any other status or an IOException returns false.
			String url = new StringBuffer().append(restify(appBean.getBaseUrl()))
					.append("result/").append(buildKey).toString();
			// The server address, user and password all come from the same application bean, so a
			// bean for one server cannot check a key on another.
			HttpResponse response = doGet(url, appBean.getUserName(),
					appBean.getPassword());
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			return true;

		} catch (IOException e) {
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalviria.synapse.service.BambooService#triggerBuild(com.zalviria.synapse.bean.AutomationRunStepOutputBean)
	 */
	@Override
	public String triggerBuild(AutomationRunStepOutputBean aRunStepBean)
			throws ApplicationAccessException {
		if (log.isDebugEnabled()) {
			log.debug("Triggers Build in automation Run step :" + aRunStepBean);
		}
		try {
			String url = new StringBuffer()
					.append(restify(aRunStepBean.getAutomationAppBean().getBaseUrl()))
					.append("queue/").append(aRunStepBean.getTriggerKey()).toString();
			HttpResponse response = doPost(url,
					aRunStepBean.getAutomationAppBean().getUserName(),
					aRunStepBean.getAutomationAppBean().getPassword());
			// Any status other than 200 is wrapped below into ApplicationAccessException.
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				// The unread body is consumed before throwing, so the underlying stream is closed
				// and its connection is not left half read.
				EntityUtils.consume(response.getEntity());
				throw new UnexpectedStatusCodeException(response.getStatusLine().getStatusCode());
			}

			// The body is read as text only after the status has been checked, so the JSON parsed
			// below always comes from a 200 reply.
			String jsonString = getJSONFromResponse(response);
			if (jsonString == null || jsonString.trim().length() == 0) {
				log.warn("No JSON read in the response, trigger is treated as FAILURE");
				log.debug("Trigger build posted:" + url);
				// ApplicationAccessException is not in the catch list below, so it reaches the
				// caller as thrown here rather than being wrapped again.
				throw new ApplicationAccessException(
						"Unexpected JSON string received");
			}
			log.debug("JSON String returned :" + jsonString);
			// "link.href" is a dotted path into nested JSON, meaning the href field inside the
			// link object of the queue reply.
			String callbackUrl = getValueFromJSONString(jsonString, "link.href");
			// Only an absolute http or https link is returned, because processCallback later uses
			// it unchanged as a request URL. A null, relative or other-scheme value is rejected.
			if (callbackUrl != null && (callbackUrl.startsWith("http://") || callbackUrl.startsWith("https://"))) {
				return callbackUrl;
			} else {
				log.warn("Invalid Callback URL read from the queue item get, trigger is treated as FAILURE");
				log.debug("Callback URL : " + callbackUrl);
				throw new ApplicationAccessException("Invalid Callback URL :" + callbackUrl);
			}
		} catch (IOException|UnexpectedStatusCodeException|JSONException e) {	
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);			
			throw new ApplicationAccessException(e.getMessage());
		}				
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.zalviria.synapse.service.BambooService#processCallback(com.zalviria
	 * .synapse.bean.AutomationRunStepInputBean)
	 */
	@Override
	public void processCallback(AutomationRunStepInputBean aRunStepBean)
			throws ApplicationAccessException, BuildIncompleteException {
		if (log.isDebugEnabled()) {
			log.debug("Processing Callback URL :" + aRunStepBean.getCallbackUrl());
		}
		try {
			String url = new StringBuffer().append(aRunStepBean.getCallbackUrl())
					.append("?expand=artifacts").toString();
			// Unlike the trigger methods, this path has no explicit status check here. Whatever
			// doGetAsJSON returns goes straight to the empty-string check that follows.
			String jsonString = doGetAsJSON(url, aRunStepBean.getAutomationAppBean().getUserName(), aRunStepBean.getAutomationAppBean().getPassword());
			if (jsonString == null || jsonString.trim().length() == 0) {
				log.warn("No JSON read in the callback URL get, processing is treated as FAILURE");
				log.debug("Callback URL to read call back:" + aRunStepBean.getCallbackUrl());
				throw new ApplicationAccessException(
						"Unexpected JSON string received");
			}
			log.debug("JSON String returned :" + jsonString);
			// new Boolean(String) is true only for "true", ignoring case. Any other value, null
			// included, counts as still running.
			boolean isFinished = new Boolean(getValueFromJSONString(jsonString,
					"finished"));
			if (!isFinished) {
				log.debug("Build is still RUNNING, waiting for next turn");
				// This is not caught below, so it reaches the caller, which polls again later.
				// Nothing is saved for this poll.
				throw new BuildIncompleteException();
			}

			// The same parsing applies here: anything but "true" marks the run FAILED.
			boolean success = new Boolean(getValueFromJSONString(jsonString,
					"successful"));
			if (success) {
				log.debug("SUCCESS Build");
				// The status is stored as the enum's name string, and that string is what
				// updateAutomationRunStep receives below.
				aRunStepBean.setStatus(TestRunStatusEnum.PASSED.getName());
			} else {
				log.debug("Received Build Result :" + success);
				aRunStepBean.setStatus(TestRunStatusEnum.FAILED.getName());
			}
			aRunStepBean.setExecutionState(AutomationRunStepEnum.FINISHED);
			
			// The run step is saved as FINISHED before any artifact is fetched. A later artifact
			// failure still leaves the result stored, even though this method then throws.
			testRunManager.updateAutomationRunStep(aRunStepBean.getID(), aRunStepBean.getCallbackUrl(), aRunStepBean.getExecutionState().getValue(), aRunStepBean.getTriggerKey(), aRunStepBean.getStatus(), aRunStepBean.getLastExecutorId(), true);

			// Extract all the artifacts for the details
			List<String> artifactPaths = getMultiValueFromJSONString(jsonString, "artifacts.artifact.link.href");
			// A null or empty list means the build published no artifacts. The method then ends
			// normally, with the result already saved.
			if (artifactPaths != null && artifactPaths.size() > 0) {
				for (String artifactPath : artifactPaths) {
					// Each artifact href is fetched as given, using the same credentials as the
					// callback request.
					HttpResponse response = doGet(artifactPath, aRunStepBean.getAutomationAppBean().getUserName(), aRunStepBean.getAutomationAppBean().getPassword());
					if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						// A text/html answer on a path ending in "/" is a directory listing. Only
						// its URL is kept, as a run comment.
						if (response.getEntity().getContentType().getValue().equals("text/html") && artifactPath.endsWith("/")) {
							log.debug("Received artifact path is a HTML, Artifact Path is saved in comment");
							testRunManager.addAutomationRunComment(
									aRunStepBean.getID(), new StringBuffer()
											.append("Artifact URL:\r\n")
											.append(artifactPath).toString());
						} else if (response.getEntity().getContentLength() > PluginConstant.SYNAPSE_ATTACHMENT_FILE_LIMIT) {
							log.error("Artifact file size is bigger than allowed Synapse Limit of 10MB. Artifact URL:" + artifactPath);
						} else {
							// The file name comes from the last part of the artifact path. The
							// response stream is passed unread, so the attachment call is what
							// reads the body.
							AttachmentFile attachmentFile = new AttachmentFile(getFileNameFromPath(artifactPath), response.getEntity().getContentType().getValue(), response.getEntity().getContent());
							testRunManager.addAutomationRunAttachment(aRunStepBean.getID(), attachmentFile);
						}
					} else {
						// A failed artifact fetch is only logged, and the loop carries on with the
						// rest.
						log.error("Invalid response code received for URL GET :" + artifactPath);
					}
				}
			}
		} catch (IOException|UnexpectedStatusCodeException|JSONException e) {	
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);			
			throw new ApplicationAccessException(e.getMessage());
		}
	}
	
	
	/**
	 * Same queue-and-callback contract as triggerBuild, but for an automation build detail rather
	 * than a run step.
	 */
	@Override
	public String triggerCycleBuild(AutomationBuildDetailOutputBean buildDetailOutputBean)
			throws ApplicationAccessException {
		// The request, status handling, JSON checks and callback-URL rules are the same as in
		// triggerBuild. Only the source of the base URL, key and credentials differs.
		if (log.isDebugEnabled()) {
			log.debug("Triggers Build in automation  :" + buildDetailOutputBean);
		}
		try {
			String url = new StringBuffer()
					.append(restify(buildDetailOutputBean.getAutomationAppBean().getBaseUrl()))
					.append("queue/").append(buildDetailOutputBean.getTriggerKey()).toString();
			HttpResponse response = doPost(url,
					buildDetailOutputBean.getAutomationAppBean().getUserName(),
					buildDetailOutputBean.getAutomationAppBean().getPassword());
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				EntityUtils.consume(response.getEntity());
				throw new UnexpectedStatusCodeException(response.getStatusLine().getStatusCode());
			}

			String jsonString = getJSONFromResponse(response);
			if (jsonString == null || jsonString.trim().length() == 0) {
				log.warn("No JSON read in the response, trigger is treated as FAILURE");
				log.debug("Trigger build posted:" + url);
				// Thrown outside the catch's types, so it propagates unchanged, as in
				// triggerBuild.
				throw new ApplicationAccessException("Unexpected JSON string received");
			}
			log.debug("JSON String returned :" + jsonString);
			String callbackUrl = getValueFromJSONString(jsonString, "link.href");
			if (callbackUrl != null && (callbackUrl.startsWith("http://") || callbackUrl.startsWith("https://"))) {
				return callbackUrl;
			} else {
				log.warn("Invalid Callback URL read from the queue item get, trigger is treated as FAILURE");
				log.debug("Callback URL : " + callbackUrl);
				throw new ApplicationAccessException("Invalid Callback URL :" + callbackUrl);
			}
		} catch (IOException|UnexpectedStatusCodeException|JSONException e) {	
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);			
			throw new ApplicationAccessException(e.getMessage());
		}
	}
	
	/**
	 * Polls a cycle build and, once it has finished, applies every XML test result found to the
	 * cycle's runs before saving the detail. It differs from processCallback in its save points.
	 * Nothing is saved until all artifacts are processed. An IOException, unexpected status code
	 * or JSON error first saves the detail as ERRORED. An unfinished build, or an
	 * ApplicationAccessException raised in the try block, leaves the stored detail untouched.
	 */
	@Override
	public void processCycleCallback(AutomationBuildDetailOutputBean buildDetailOutputBean)
			throws ApplicationAccessException, BuildIncompleteException {
		if (log.isDebugEnabled()) {
			log.debug("Processing Callback URL :" + buildDetailOutputBean.getCallBackUrl());
		}
		try {
			String url = new StringBuffer().append(buildDetailOutputBean.getCallBackUrl())
					.append("?expand=artifacts").toString();
			String jsonString = doGetAsJSON(url, buildDetailOutputBean.getAutomationAppBean().getUserName(), buildDetailOutputBean.getAutomationAppBean().getPassword());
			if (jsonString == null || jsonString.trim().length() == 0) {
				log.warn("No JSON read in the callback URL get, processing is treated as FAILURE");
				log.debug("Callback URL to read call back:" + buildDetailOutputBean.getCallBackUrl());
				throw new ApplicationAccessException("Unexpected JSON string received");
			}
			log.debug("JSON String returned :" + jsonString);
			// Parsed as in processCallback: only the string "true", ignoring case, counts as
			// finished.
			boolean isFinished = new Boolean(getValueFromJSONString(jsonString, "finished"));
			if (!isFinished) {
				log.debug("Build is still RUNNING, waiting for next turn");
				// BuildIncompleteException is not in the catch list, so no ERRORED record is
				// written for a build that is still running.
				throw new BuildIncompleteException();
			}

			boolean success = new Boolean(getValueFromJSONString(jsonString,
					"successful"));
			// The status is held on this new bean and saved only at the end, together with the
			// execution state.
			AutomationBuildDetailInputBean buildDetailInputBean = new AutomationBuildDetailInputBean();
			if (success) {
				log.debug("SUCCESS Build");
				buildDetailInputBean.setAutoStatus(TestRunStatusEnum.PASSED.getName());
			} 
			else {
				log.debug("Received Build Result :" + success);
				buildDetailInputBean.setAutoStatus(TestRunStatusEnum.FAILED.getName());
			}
			
			// Extract all the artifacts for the details
			List<String> artifactPaths = getMultiValueFromJSONString(jsonString, "artifacts.artifact.link.href");
			if (artifactPaths != null && artifactPaths.size() > 0) {
				for (String artifactPath : artifactPaths) {
					HttpResponse response = doGet(artifactPath, buildDetailOutputBean.getAutomationAppBean().getUserName(), buildDetailOutputBean.getAutomationAppBean().getPassword());
					if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						// The status is already known to be 200 here. The two lines only log it
						// and the content type for debugging.
						log.debug("response :" + response.getStatusLine().getStatusCode());
						log.debug("content type : " + response.getEntity().getContentType().getValue());
						// Only HTML listings are read here. Each listed link ending in xml is
						// fetched from artifactPath + "/" + link, and any answer typed
						// application/xml is parsed as a test result and applied to the cycle's
						// runs. Other artifact types are skipped.
						if (response.getEntity().getContentType().getValue().equals("text/html")) {
							InputStream inputStream = response.getEntity().getContent();
							StringWriter writer = new StringWriter();
							// The listing is always decoded as UTF-8, whatever charset the server
							// declares.
							IOUtils.copy(inputStream, writer, "UTF-8");
							String html = writer.toString();
							log.debug("theString" + html);
							// The helper collects links from the listing HTML. Only those whose
							// text ends in xml are fetched below.
							List<String> hrefTexts  = SynapseHTMLParserHelper.getHrefTextEndsWithXml(html);
							
							for (String link : hrefTexts) {
								// For example, listing URL ".../artifact/JOB/results" and link
								// "TEST-a.xml" give ".../artifact/JOB/results/TEST-a.xml".
								String newArtifactPath = artifactPath + '/' + link;
								log.debug("artifactPath : " +  newArtifactPath);
								// Only the content type of this answer is tested. An answer with
								// any other type is passed over with no log entry.
								HttpResponse artifactResponse = doGet(newArtifactPath, buildDetailOutputBean.getAutomationAppBean().getUserName(), buildDetailOutputBean.getAutomationAppBean().getPassword());
								if (artifactResponse.getEntity().getContentType().getValue().equals("application/xml")) {
									// The test type stored on the build detail decides which
									// parser the factory supplies for this XML stream.
									AutomationResultBean resultBean = parseTestResult(artifactResponse.getEntity().getContent(), handlerFactory, buildDetailOutputBean.getTestType());
									// A new helper is built for each XML file. Each file's results
									// are therefore applied to the same cycle and executor one
									// after another, in the order the listing gives them.
									TestPlanManagerHelper managerHelper = new TestPlanManagerHelper(resultBean, testRunManager, testCaseManager);
									managerHelper.updateRunStatus(buildDetailOutputBean.getCycleId(), buildDetailOutputBean.getExecutorId());		
								} 
							}
						}
					} 
					else {
						// As in processCallback, a failed listing fetch is only logged, and the
						// remaining artifact paths are still tried.
						log.error("Invalid response code received for URL GET :" + artifactPath);
					}
				}
			}
			// Reached only when every artifact was handled without an exception. The detail is
			// saved as FINISHED with the PASSED or FAILED status set above.
			buildDetailInputBean.setExecutionState(AutomationRunStepEnum.FINISHED);
			buildDetailInputBean.setApplicationId(buildDetailOutputBean.getAutomationAppBean().getID());
			buildDetailInputBean.setId(buildDetailOutputBean.getID());
			buildDetailInputBean.setCallBackUrl(buildDetailOutputBean.getCallBackUrl());
			buildDetailInputBean.setTriggerKey(buildDetailOutputBean.getTriggerKey());		
			buildDetailInputBean.setExecutorId(buildDetailOutputBean.getExecutorId());
			// The saved bean copies id, application id, callback URL, trigger key and executor
			// from the output bean, so the stored detail keeps pointing at this build.
			testPlanManager.updateAutomationDetail(buildDetailInputBean);
			
		} catch (IOException|UnexpectedStatusCodeException|JSONException e) {	
			log.error(e.getMessage());
			log.debug(e.getMessage(), e);
			// The ERRORED bean sets no autoStatus, unlike the success path, which always sets
			// PASSED or FAILED.
			AutomationBuildDetailInputBean buildDetailInputBean = new AutomationBuildDetailInputBean();
			buildDetailInputBean.setExecutionState(AutomationRunStepEnum.ERRORED);
			buildDetailInputBean.setApplicationId(buildDetailOutputBean.getAutomationAppBean().getID());
			buildDetailInputBean.setId(buildDetailOutputBean.getID());
			buildDetailInputBean.setCallBackUrl(buildDetailOutputBean.getCallBackUrl());
			buildDetailInputBean.setTriggerKey(buildDetailOutputBean.getTriggerKey());
			buildDetailInputBean.setExecutorId(buildDetailOutputBean.getExecutorId());
			// The ERRORED state is saved before the exception is rethrown, so a caller that stops
			// polling still finds the detail marked as failed to process.
			testPlanManager.updateAutomationDetail(buildDetailInputBean);
			throw new ApplicationAccessException(e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zalviria.synapse.service.impl.AbstractIntegrationService#restify(java.lang.String)
	 */
	@Override
	protected String restify(String url) {
		if (url != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			return url + "rest/api/latest/";
		} else {
			return url;
		}
	}
}
