/*
 * Extends HtmlResponseWrapper, handing the rendered HTML to the parent, and adds paging details
 * for a multi-record response: total count, a display message, remaining count, page number and
 * two visibility flags. All of these are JAXB elements set through setters.
 */
package com.zalviria.synapse.bean;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MultipleDataResponseWrapper extends HtmlResponseWrapper {

    /**
     * The int fields default to 0 and the booleans to false, so a wrapper built without any setter
     * calls reports zero records on page 0 with both flags off.
     */
    @XmlElement
    private int totalRecords;
    /**
     * The message text is set independently of totalRecords; nothing here keeps the two
     * consistent.
     */
    @XmlElement
    private String totalRecordsMessage;
    /**
     * remainingRecords is not derived from totalRecords or pageNumber here; the caller must
     * compute it and set it.
     */
    @XmlElement
    private int remainingRecords;
    @XmlElement
    private int pageNumber;
    @XmlElement
    private boolean showAll;
    @XmlElement
    private boolean showHide;


    public MultipleDataResponseWrapper(String html) {
        super(html);
    }

    public int getRemainingRecords() {
        return remainingRecords;
    }

    public void setRemainingRecords(int remainingRecords) {
        this.remainingRecords = remainingRecords;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }

    public boolean isShowHide() {
        return showHide;
    }

    public void setShowHide(boolean showHide) {
        this.showHide = showHide;
    }

    public String getTotalRecordsMessage() {
        return totalRecordsMessage;
    }

    public void setTotalRecordsMessage(String totalRecordsMessage) {
        this.totalRecordsMessage = totalRecordsMessage;
    }
}
