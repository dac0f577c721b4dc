/*
 * Writes a directed graph in GML text format to a file. The constructor opens the "graph [" block,
 * writeNode and writeEdge each append one bracketed block, and finish closes the outer bracket and
 * the stream. Nodes are keyed by System.identityHashCode, so an edge must be given the same object
 * instances that were passed to writeNode. Labels are broken into lines of about 40 characters.
 * finish must come last, because nothing written after the stream is closed reaches the file.
 */
package org.alviNex.inferType3.internal.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class GmlWriter {

    private PrintWriter pw;
    private Set<Integer> ids = new HashSet<Integer>();

    private static int PREFERRED_LINE_SIZE = 40;
    private static int MIN_LINE_SIZE = 8;

    public GmlWriter(File file) throws FileNotFoundException {
	pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(file)));
	pw.println("graph");
	pw.println("[");
	pw.println("\tdirected\t1");
    }

    public void writeNode(Object node, String description, String color) {
	int id = System.identityHashCode(node);
	ids.add(id);

	pw.println("\tnode");
	pw.println("\t[");
	pw.println("\t\tid\t" + id);
	if (description != null)
	    pw.println("\t\tlabel\t\"" + wrap(description) + "\"\n");
	if (color != null) {
	    pw.println("\t\tgraphics");
	    pw.println("\t\t[");
	    pw.println("\t\t\tfill\t\"" + color + "\"");
	    pw.println("\t\t]");
	}

	pw.println("\t\tLabelGraphics");
	pw.println("\t\t[");
	pw.println("\t\t\tfontSize\t12");
	pw.println("\t\t\tfontName\t\"Lucida Sans\"");
	pw.println("\t\t]");

	pw.println("\t]");
    }

    public void writeEdge(Object source, Object target, String description, String color, String style, boolean targetArrow) {

	pw.println("\tedge");
	pw.println("\t[");
	pw.println("\t\tsource\t" + System.identityHashCode(source));
	pw.println("\t\ttarget\t" + System.identityHashCode(target));
	
	if (description != null)
	    pw.println("\t\tlabel\t\"" + wrap(description) + "\"\n");

	pw.println("\t\tgraphics");
	pw.println("\t\t[");
	if (style != null)
	    pw.println("\t\t\tstyle\t\"" + style + "\"");
	if (color != null)
	    pw.println("\t\t\tfill\t\"" + color + "\"");
	if (targetArrow)
	    pw.println("\t\t\ttargetArrow\t\"standard\"");
	pw.println("\t\t]");
	
	if (description != null) {
	    pw.println("\t\tLabelGraphics");
	    pw.println("\t\t[");
	    pw.println("\t\t\tfontSize\t12");
	    pw.println("\t\t\tfontName\t\"Lucida Sans\"");
	    pw.println("\t\t]");
	}
	
	pw.println("\t]");
    }

    public boolean finish() {
	pw.println("]");
	pw.close();
	// checkError flushes and reports whether any write since the file was opened failed, so a
	// false return means the file may be incomplete.
	return !pw.checkError();
    }
    
    private static String wrap(String string){
	StringBuilder wrapped = new StringBuilder(string.length());
	
	// Returning the delimiters as tokens keeps the existing line breaks, and each line between
	// them is wrapped on its own.
	StringTokenizer tok = new StringTokenizer(string, "\n", true);
	while(tok.hasMoreTokens()){
	    String token = tok.nextToken();
	    if(token.equals("\n"))
		wrapped.append(token);
	    else
		wrapped.append(wrapLine(token));
	}
	
	// Every '&' in a label is written as '+'.
	return wrapped.toString().replace('&', '+');
    }

    /**
     * Breaks lines after '.', '/' or ' ', or before '<' or '('. For example, a 60-character line
     * whose first space is at index 44 stretches its first line from 40 to 45 characters, leaving
     * 15, which is 8 or more, so the result is 45 characters, a newline, then 15 characters.
     */
    private static String wrapLine(String string) {
	int strLen = string.length();
	int restLength = strLen;

	StringBuilder wrapped = new StringBuilder(strLen);

	while (restLength > 0) {
	    int nextLength = Math.min(PREFERRED_LINE_SIZE, restLength);
	    restLength -= nextLength;

	    if (restLength > 0) {
		char nextBeginChar = string.charAt(strLen - restLength);
		char endChar = string.charAt(strLen - restLength - 1);
		// Grows the current line one character at a time until a break point is reached; stopping
		// at restLength 1 keeps charAt within the string.
		while (restLength > 1 && endChar != '.' && endChar != '/' && endChar != ' ' && nextBeginChar != '<'
			&& nextBeginChar != '(') {
		    restLength--;
		    nextLength++;
		    endChar = nextBeginChar;
		    nextBeginChar = string.charAt(strLen - restLength);
		}
	    }

	    // A tail shorter than 8 characters is joined to the current line rather than left on a
	    // short line of its own; a line with no break point therefore stays whole.
	    if (restLength < MIN_LINE_SIZE) {
		nextLength += restLength;
		restLength = 0;
	    }

	    // The characters used so far equal strLen minus restLength, so the current piece starts
	    // nextLength before that point.
	    int beginIndex = strLen - restLength - nextLength;
	    wrapped.append(string.substring(beginIndex, beginIndex + nextLength));
	    if (restLength > 0)
		wrapped.append("\n");
	}
	return wrapped.toString();
    }
}
