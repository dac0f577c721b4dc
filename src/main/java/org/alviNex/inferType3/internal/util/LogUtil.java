/*
 * Three debug channels, each printing output to standard out only when its constant flag is set;
 * only debugOut3 is on, and none of them uses source.
 */
package org.alviNex.inferType3.internal.util;

public class LogUtil {

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_2 = false;
	private static final boolean DEBUG_3 = true;
    
    public static void debugOut(Object source, Object output){
	if(DEBUG)
	    System.out.println(output);
	}
    
    public static void debugOut2(Object source, Object output){
	if(DEBUG_2)
	    System.out.println(output);
    }
    
    public static void debugOut3(Object source, Object output){
	if(DEBUG_3)
	    System.out.println(output);
    }
}
