// Stands in for the older Mylyn WikiText package name the plug-in imports; hands on to the served
// WikiText 3 HtmlParser, which moved to org.eclipse.mylyn.wikitext.parser.
package org.eclipse.mylyn.wikitext.core.parser;

public class HtmlParser extends org.eclipse.mylyn.wikitext.parser.HtmlParser {
}
