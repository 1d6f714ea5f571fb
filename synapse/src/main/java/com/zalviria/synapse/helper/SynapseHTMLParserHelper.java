/*
 * Parses an HTML page with jsoup and returns the visible text of each link whose href contains
 * ".xml" in any letter case. Results keep document order.
 */
package com.zalviria.synapse.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SynapseHTMLParserHelper {

	private static final Logger log = Logger.getLogger(SynapseHTMLParserHelper.class);
	public static  List<String> getHrefTextEndsWithXml(String html){
		
		Document document 	= Jsoup.parse(html);
		List<String> hrefTexts = new ArrayList<String>();
		log.debug("document"+document);
		// query the href attribute for the URL which contain a .xml extension
		Elements links = document.select("A[HREF~=(?i)\\.(xml)]"); 
		
		// Collects each link's text, not its href, so the caller gets labels rather than URLs.
		for (Element link : links) {
			hrefTexts.add(link.text());
		}
		return hrefTexts;
	}
}
