/*
 * Converts an HTML fragment or document into Confluence wiki markup. html2wiki wraps bare
 * fragments in an html/body shell, collapses repeated self-closing breaks, sanitizes with Jsoup's
 * relaxed whitelist, strips an XML declaration and literal {html} tokens, and gives bare anchors a
 * placeholder href. It then streams the UTF-8 bytes through the wikitext HtmlParser into a
 * ConfluenceDocumentBuilder that writes to a StringWriter. If reading or parsing fails, it logs
 * the error and returns the wrapped, break-collapsed HTML instead of markup.
 */
package com.zalviria.synapse.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.mylyn.internal.wikitext.confluence.core.ConfluenceDocumentBuilder;
import org.eclipse.mylyn.wikitext.core.parser.HtmlParser;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TestLinkWikiRendererUtil {
	private static final Logger log = Logger.getLogger(TestLinkWikiRendererUtil.class);
	public static String html2wiki(String htmlContent) {

		String markup = "";

		// Only a lowercase, attribute-free "<html>" counts as a full document; "<HTML>" or "<html
		// lang=...>" gets wrapped a second time. A null argument throws NullPointerException here,
		// outside the try block.
		if (htmlContent.indexOf("<html>") > -1) {
			markup = htmlContent;
		} else {
			markup = "<html><meta charset=\"utf-8\"><head></head><body>" + htmlContent + "</body></html>";
		}
		// Replace the multiple <br> with single ones
		markup =replaceMultipleBreaks(markup);

		StringWriter out = new StringWriter();
		ConfluenceDocumentBuilder builder = new ConfluenceDocumentBuilder(out);
		HtmlParser parser = new HtmlParser();
		// Sanitizing happens after the break collapse, so the regex sees the caller's own
		// self-closing breaks and not the ones Jsoup writes out.
		String content = Jsoup.clean(markup, Whitelist.relaxed());
		log.debug("Repaired HTML : " + content);
		String strData= removeMacrotags(content);
		// This ensures that every anchor reaching the parser carries an href, with "#" as the
		// target for anchors that had none.
		if(strData.contains("<a>")){
			Pattern CRLF = Pattern.compile("<a>");
	        Matcher m = CRLF.matcher(strData); 
	         if (m.find()) { 
	            strData = m.replaceAll("<a href=\"#\">"); 
	       }
		}
		try {
			InputSource input = new InputSource(
					new ByteArrayInputStream(strData.getBytes("UTF-8")));
			parser.parse(input, builder);
			// markup is overwritten only on success, so any caught exception leaves the prepared
			// HTML as the return value.
			markup = out.toString();
		} catch (IOException e) {
			log.error("Error occurred in reading the content :" + markup, e);
			e.printStackTrace();
		} catch (SAXException e) {
			log.error("Error occurred in parsing the content :" + markup, e);
			e.printStackTrace();
		} catch (Exception e) {
			log.error("Error occurred in parsing the content :" + htmlContent,
					e);
			e.printStackTrace();
		}
		return markup;
	}

	/**
	 * This function removes multiple <br> tags if present in the HTML string.
	 * 
	 * @param markup
	 *            An HTML String
	 * @return Edited string without multiple <br> tags
	 */
	private static String replaceMultipleBreaks(String markup) {
		String result = markup;
		try {
			log.trace("Replacing the multiple <br> tags with single ones in : "
					+ markup);
			// Example: "<br/><br /><br  />" becomes a single "<br />". A plain "<br>" without a
			// slash does not match and is left as is.
			result = markup.replaceAll("(<br\\s*/>){2,}", "<br />");
			log.debug("Result of replacing <br> tags : " + result);
		} catch (Exception e) {
			// On failure the input is returned unchanged.
			log.debug("Exception while removing the <br> tags: " + e);
		}
		return result;
	}
	private static String removeMacrotags(String strData) {
		// These are exact literal replacements. Only this single-quoted declaration form is
		// removed.
		String result = strData.replace("<?xml version='1.0' encoding='utf-8' ?>","");
		result = result.replace("{html}","");
		return result;
	}
}
