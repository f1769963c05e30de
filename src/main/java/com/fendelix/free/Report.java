/*
 * Maps numeric report message ids to fixed label strings, pairing each label constant with its id
 * constant.
 */
package com.fendelix.free;

public class Report {
    static final String REPORT_MESSAGE_FENDELIX_START = "FENDELIX REPORT START";
    static final int REPORT_MESSAGE_ID_FENDELIX_START = 0;
    static final String REPORT_MESSAGE_FENDELIX_END = "FENDELIX REPORT END";
    static final int REPORT_MESSAGE_ID_FENDELIX_END = 1;
    
    static final String REPORT_MESSAGE_PROCESS_DOCUMENT = "PROCESS DOCUMENT";
    static final int REPORT_MESSAGE_ID_PROCESS_DOCUMENT = 10;
    
    /**
     * Returned for any id that has no case below. It has no id constant of its own.
     */
    static final String REPORT_MESSAGE_UNKNOWN = "UNKNOWN_MESSAGE";
    
    /**
     * Ids 0, 1 and 10 return their matching labels. Every other id, negatives included, returns
     * UNKNOWN_MESSAGE.
     */
    static String getMessageName(int messageId) {
        String messageName;
        
        switch (messageId) {
            case REPORT_MESSAGE_ID_FENDELIX_START:
                messageName = REPORT_MESSAGE_FENDELIX_START;
                break;
            case REPORT_MESSAGE_ID_FENDELIX_END:
                messageName = REPORT_MESSAGE_FENDELIX_END;
                break;
            case REPORT_MESSAGE_ID_PROCESS_DOCUMENT:
                messageName = REPORT_MESSAGE_PROCESS_DOCUMENT;
                break;
            default:
                messageName = REPORT_MESSAGE_UNKNOWN;
                break;
        }
        
        return messageName;
    }
    
}
