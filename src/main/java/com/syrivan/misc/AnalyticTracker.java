/*
 * Turns a destination and its chain of parents into a slash-separated path, root first, and wraps
 * that path with optional event text and suffixes into one tracking string.
 */
package com.syrivan.misc;

import com.syrivan.bo.Destination;

public class AnalyticTracker {

    public static final String ERROR_NO_DESTINATION = "Error/NoDestination";
    public static final char DELIMITER = '/';


    /**
     * The event is prepended with no delimiter. postfix and eventPostfix are appended as given.
     * A null destination writes ERROR_NO_DESTINATION in place of the path.
     */
    protected static String getDestination(String event, Destination destination, String postfix, String eventPostfix) {
        StringBuilder sb = new StringBuilder();
        if (destination == null) {
            sb.append(ERROR_NO_DESTINATION);
        } else {
            sb.append(getDestinationPath(destination));
        }
        if (event != null) {
            sb.insert(0, event);
        }
        if (postfix != null) {
            sb.append(postfix);
        }
        if (eventPostfix != null) {
            sb.append(eventPostfix);
        }
        return sb.toString();
    }

    public static String getDestinationPath(Destination destination) {
        StringBuilder sb = new StringBuilder();
        // Walks from the given node up through getParent, prepending each title, so the root ends
        // up first: Paris under France under Europe gives "Europe/France/Paris". A delimiter goes
        // in before every title except the first one visited, so there is none at either end; a
        // null destination gives an empty string.
        boolean needDelimiter = false;
        while (destination != null) {
            if (needDelimiter) {
                sb.insert(0, DELIMITER);
            } else {
                needDelimiter = true;
            }
            sb.insert(0, destination.getTitle());
            destination = destination.getParent();
        }
        return sb.toString();
    }
}
