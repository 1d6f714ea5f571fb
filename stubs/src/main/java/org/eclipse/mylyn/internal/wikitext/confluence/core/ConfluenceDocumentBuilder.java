// Stands in for the older Mylyn WikiText package name the plug-in imports; hands on to the served
// WikiText 3 Confluence document builder.
package org.eclipse.mylyn.internal.wikitext.confluence.core;

import java.io.Writer;

public class ConfluenceDocumentBuilder extends org.eclipse.mylyn.wikitext.confluence.internal.ConfluenceDocumentBuilder {
    public ConfluenceDocumentBuilder(Writer out) {
        super(out);
    }
}
