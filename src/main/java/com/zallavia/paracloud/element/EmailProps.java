/*
 * Collects the values a mail is built from: an action, general fields about who did what to which
 * device, storage figures, a recipient list, and four fields for each weekday. It is a plain bean,
 * so anything reading it gets exactly what was set, and null for any field never set. Every value
 * is a String, so dates, sizes and links arrive already formatted by the caller. The seven bare
 * weekday fields have setters but no getters, unlike their status, remark and date companions.
 */
package com.zallavia.paracloud.element;

import java.util.List;

/**
 * What a mail tells: the action names its template, the other fields fill its placeholders.
 */
public class EmailProps {

	/**
	 * Nothing in this class ties the action to a template or checks that the fields that template
	 * needs have been set.
	 */
	private String action;
	/**
	 * Plain text; nothing here links these to a User or Device record, so names must be resolved
	 * before they are set.
	 */
	private String actionBy;
	private String actionOn;
	private String deviceName;
	/**
	 * Held as text, so the caller must format the date before setting it; nothing here parses or
	 * validates it.
	 */
	private String startDate;
	/**
	 * Stored as given; the link is neither built nor checked in this class.
	 */
	private String downloadLink;
	/**
	 * Both storage figures are text, so units and rounding must already be in the string: a caller
	 * holding 1536 MB might set 1.5 GB or 1536 MB, and either is kept as is.
	 */
	private String totalStorageUtilized;
	private String avgStoragePerUser;
	/**
	 * Ready-made text kept as is, with no structure imposed here.
	 */
	private String bodyData;
	/**
	 * Null until setRecipents is called; the getter returns the same list that was set, so later
	 * changes the caller makes to that list are visible through this object.
	 */
	private List<EmailRecipent> recipents;
	/**
	 * Each weekday repeats the same four text fields: the bare day value, its status, its remark
	 * and its date, from Monday to Sunday. Changing the shape of one day means changing all seven
	 * blocks and their accessors.
	 */
	private String monday;
	private String mondayStatus;
	private String mondayRemark;
	private String mondayDate;
	private String tuesday;
	private String tuesdayStatus;
	private String tuesdayRemark;
	private String tuesdayDate;
	private String wednesday;
	private String wednesdayStatus;
	private String wednesdayRemark;
	private String wednesdayDate;
	private String thursday;
	private String thursdayStatus;
	private String thursdayRemark;
	private String thursdayDate;
	private String friday;
	private String fridayStatus;
	private String fridayRemark;
	private String fridayDate;
	private String saturday;
	private String saturdayStatus;
	private String saturdayRemark;
	private String saturdayDate;
	private String sunday;
	private String sundayStatus;
	private String sundayRemark;
	private String sundayDate;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getTotalStorageUtilized() {
		return totalStorageUtilized;
	}

	public void setTotalStorageUtilized(String totalStorageUtilized) {
		this.totalStorageUtilized = totalStorageUtilized;
	}

	public String getAvgStoragePerUser() {
		return avgStoragePerUser;
	}

	public void setAvgStoragePerUser(String avgStoragePerUser) {
		this.avgStoragePerUser = avgStoragePerUser;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	/**
	 * Stores the reference it is given without copying it, so passing null clears the recipients.
	 */
	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public void setMonday(String monday) {
		this.monday = monday;
	}

	public String getMondayStatus() {
		return mondayStatus;
	}

	public void setMondayStatus(String mondayStatus) {
		this.mondayStatus = mondayStatus;
	}

	public String getMondayRemark() {
		return mondayRemark;
	}

	public void setMondayRemark(String mondayRemark) {
		this.mondayRemark = mondayRemark;
	}

	public String getMondayDate() {
		return mondayDate;
	}

	public void setMondayDate(String mondayDate) {
		this.mondayDate = mondayDate;
	}

	public void setTuesday(String tuesday) {
		this.tuesday = tuesday;
	}

	public String getTuesdayStatus() {
		return tuesdayStatus;
	}

	public void setTuesdayStatus(String tuesdayStatus) {
		this.tuesdayStatus = tuesdayStatus;
	}

	public String getTuesdayRemark() {
		return tuesdayRemark;
	}

	public void setTuesdayRemark(String tuesdayRemark) {
		this.tuesdayRemark = tuesdayRemark;
	}

	public String getTuesdayDate() {
		return tuesdayDate;
	}

	public void setTuesdayDate(String tuesdayDate) {
		this.tuesdayDate = tuesdayDate;
	}

	public void setWednesday(String wednesday) {
		this.wednesday = wednesday;
	}

	public String getWednesdayStatus() {
		return wednesdayStatus;
	}

	public void setWednesdayStatus(String wednesdayStatus) {
		this.wednesdayStatus = wednesdayStatus;
	}

	public String getWednesdayRemark() {
		return wednesdayRemark;
	}

	public void setWednesdayRemark(String wednesdayRemark) {
		this.wednesdayRemark = wednesdayRemark;
	}

	public String getWednesdayDate() {
		return wednesdayDate;
	}

	public void setWednesdayDate(String wednesdayDate) {
		this.wednesdayDate = wednesdayDate;
	}

	public void setThursday(String thursday) {
		this.thursday = thursday;
	}

	public String getThursdayStatus() {
		return thursdayStatus;
	}

	public void setThursdayStatus(String thursdayStatus) {
		this.thursdayStatus = thursdayStatus;
	}

	public String getThursdayRemark() {
		return thursdayRemark;
	}

	public void setThursdayRemark(String thursdayRemark) {
		this.thursdayRemark = thursdayRemark;
	}

	public String getThursdayDate() {
		return thursdayDate;
	}

	public void setThursdayDate(String thursdayDate) {
		this.thursdayDate = thursdayDate;
	}

	public void setFriday(String friday) {
		this.friday = friday;
	}

	public String getFridayStatus() {
		return fridayStatus;
	}

	public void setFridayStatus(String fridayStatus) {
		this.fridayStatus = fridayStatus;
	}

	public String getFridayRemark() {
		return fridayRemark;
	}

	public void setFridayRemark(String fridayRemark) {
		this.fridayRemark = fridayRemark;
	}

	public String getFridayDate() {
		return fridayDate;
	}

	public void setFridayDate(String fridayDate) {
		this.fridayDate = fridayDate;
	}

	public void setSaturday(String saturday) {
		this.saturday = saturday;
	}

	public String getSaturdayStatus() {
		return saturdayStatus;
	}

	public void setSaturdayStatus(String saturdayStatus) {
		this.saturdayStatus = saturdayStatus;
	}

	public String getSaturdayRemark() {
		return saturdayRemark;
	}

	public void setSaturdayRemark(String saturdayRemark) {
		this.saturdayRemark = saturdayRemark;
	}

	public String getSaturdayDate() {
		return saturdayDate;
	}

	public void setSaturdayDate(String saturdayDate) {
		this.saturdayDate = saturdayDate;
	}

	public void setSunday(String sunday) {
		this.sunday = sunday;
	}

	public String getSundayStatus() {
		return sundayStatus;
	}

	public void setSundayStatus(String sundayStatus) {
		this.sundayStatus = sundayStatus;
	}

	public String getSundayRemark() {
		return sundayRemark;
	}

	public void setSundayRemark(String sundayRemark) {
		this.sundayRemark = sundayRemark;
	}

	public String getSundayDate() {
		return sundayDate;
	}

	public void setSundayDate(String sundayDate) {
		this.sundayDate = sundayDate;
	}
}
