/*
 * Holds the names shared by the loader: command-line options, XML tag keys and element names, and
 * the accepted input types.
 */
package com.zalnezo;

/**
 * Option names double as Configuration keys.
 */
public class Params 
{
	/* job parameters options */
	public static final String INPUT_FILE_OPT = "inputfile";
	public static final String INPUT_TYPE_OPT = "inputtype";
	public static final String SEPARATOR_OPT = "separator";
	public static final String TABLENAME_OPT = "tablename";
	public static final String COLUMNS_OPT = "columns";
	
	/* inputxml stream settings */
    public static final String XML_START_TAG_KEY = "xmlinput.start";
    public static final String XML_END_TAG_KEY = "xmlinput.end";
    /**
     * An XML record holds one element of this name per value, named by its name attribute and left
     * out when its null attribute is "true".
     */
    public static final String XML_COLUMN_TAG = "column";
	public static final String XML_COL_NAME_ATTRIB = "name"; 
	public static final String XML_NULL_ATTRIB = "null"; 

    /* valid input types */
	public static final String DEL_FORMAT = "DEL";
	public static final String XML_FORMAT = "XML";
	public static final String JSON_FORMAT = "JSON";
}
