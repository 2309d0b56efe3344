/*
 * Holds HTML fragments and label strings that mail code concatenates to build bordered tables for
 * backup status reports. Opening and closing tags come in pairs, so callers must append each
 * closing constant after its matching opening one for the markup to nest correctly. The class has
 * only static constants and a private constructor, so it is never instantiated.
 */
package com.zallavia.pc.helper.constant;

public final class MailTemplateConstants {
	//<TR>
	public static final String TR_TAG_SOLID = "<tr align=\"center\" style=\"border: 1px solid black;\">";
	public static final String TR_CLOSE_TAG = "</tr>";
	
	//<TD>
	public static final String TD_OPEN_WIDTH_TAG = "<td style=\"border: 1px solid black;width:";
	public static final String TD_OPEN_TAG = "<td style=\"border: 1px solid black;\">";
	public static final String TD_CLOSE_TAG = "</td>";

	//<TH>
	public static final String TH_STYLE_OPEN_TAG = "<th style=\"border: 1px solid black;text-align: center\">";
	public static final String TH_TEXT_OPEN_TAG = "<th style=\"text-align: center;\">";
	/**
	 * The colspan variants let one bordered header cell span three or four columns, as a header
	 * over a group of columns.
	 */
	public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_3 = "<th colspan=\"3\" style=\"border: 1px solid black;text-align: center\">";
	public static final String TH_TEXT_OPEN_TAG_COLUM_SPAN_4 = "<th colspan=\"4\" style=\"border: 1px solid black;text-align: center\">";
	public static final String TH_OPEN_TAG = "<th >";
	public static final String TH_CLOSE_TAG = "</th>";
	
	//<TABLE, THEAD, TBODY>
	public static final String TABLE_OPEN_TAG = "<table class=\"table\" style=\"width:100%\">";
	public static final String TABLE_CLOSE_TAG = "</table>";
	
	public static final String THREAD_OPEN_TAG = "<thead>";
	public static final String THREAD_CLOSE_TAG = "</thead>";
	
	public static final String TBODY_OPEN_TAG = "<tbody>";
	public static final String TBODY_CLOSE_TAG = "</tbody>";

	public static final String BR_TAG = "<br>";
	/**
	 * Three non-breaking spaces give fixed horizontal padding that HTML would otherwise collapse
	 * into a single space.
	 */
	public static final String NBSP = "&nbsp;&nbsp;&nbsp;";
	
	// CONSTANTS
	public static final String DEVICE_NAME = "Device Name";
	
	public static final String SATURDAY = "Saturday";
	public static final String SUNDAY = "Sunday";
	public static final String MONDAY = "Monday";
	public static final String TUESDAY = "Tuesday";
	public static final String WEDNESDAY = "Wednesday";
	public static final String THURSDAY = "Thursday";
	public static final String FRIDAY = "Friday";
	public static final String LAST_SUCCESSFUL = "Last Successful";
	public static final String BACKUP = "Backup";
	public static final String DAY = "Day";
	// backup status
	public static final String DATE ="Date";
	public static final String BACKUP_STATUS ="Backup Status";
	public static final String REASON_FOR_FAILURE ="Reason for failure";
	public static final String DAY_WISE_STATUS ="Day Wise Status";
	private MailTemplateConstants() {}

}
