/*
 * Holds configuration values as a plain mutable bean: a no-argument constructor plus one getter
 * and setter per field, with no validation, conversion or defaults beyond Java's own. Most
 * settings are kept as raw Strings, including switch-like flags and the server port, so callers
 * must parse or compare them themselves. Only two flags are real booleans, and one field is a list
 * of strings.
 */
package com.apps.just4laughs.models;

import java.util.ArrayList;

public class Appconfigurations {
	/**
	 * After the empty constructor every String field is null, so each getter returns null until
	 * its setter has run.
	 */
	private String call_recording;
	private String calling_server_ip;
	private String calling_server_port;
	private String bg_short_code;
	private String echo_short_code;
	private String prank_short_code;
	private String hmp_short_code;
	private String short_code;
	private String faqURL;
	private String trendingURL;
	private String feedback_url;
	private String refnearnShareURL;
	private String refnearnScratchURL;
	private String forceUpdateMessage;
	/**
	 * Kept as a String next to its message rather than as a boolean; nothing in this class
	 * interprets it, so any comparison of its value happens in the caller.
	 */
	private String forceUpdate;
	private String hide_cli;
	private String show_coupon;
	private String showAppTrendings;
	/**
	 * The two boolean fields default to false, so an unset value cannot be told apart from an
	 * explicit false.
	 */
	private boolean showImpulseBuy;
	private boolean showRechargeBalance;
	private String showrefnearn;
	private String demo_short_code;
	private String notifications;
	/**
	 * Starts as an empty list so getPatternArray returns a non-null list on a fresh object;
	 * setPatternArray can still replace it with null.
	 */
	private ArrayList<String> patternArray=new ArrayList<>();

	/**
	 * Leaves every field at its Java default; values arrive only through the setters.
	 */
	public Appconfigurations(){

	}

	public String getCall_recording() {
		return call_recording;
	}

	public void setCall_recording(String call_recording) {
		this.call_recording = call_recording;
	}

	public String getCalling_server_ip() {
		return calling_server_ip;
	}

	public void setCalling_server_ip(String calling_server_ip) {
		this.calling_server_ip = calling_server_ip;
	}

    public String getBg_short_code() {
        return bg_short_code;
    }

    public void setBg_short_code(String bg_short_code) {
        this.bg_short_code = bg_short_code;
    }

	public String getHmp_short_code() {
		return hmp_short_code;
	}

	public void setHmp_short_code(String hmp_short_code) {
		this.hmp_short_code = hmp_short_code;
	}

    public String getRefnearnScratchURL() {
        return refnearnScratchURL;
    }

    public void setRefnearnScratchURL(String refnearnScratchURL) {
        this.refnearnScratchURL = refnearnScratchURL;
    }

    public String getFeedback_url() {
        return feedback_url;
    }

    public void setFeedback_url(String feedback_url) {
        this.feedback_url = feedback_url;
    }

    public String getRefnearnShareURL() {
        return refnearnShareURL;
    }

    public void setRefnearnShareURL(String refnearnShareURL) {
        this.refnearnShareURL = refnearnShareURL;
    }

	public String getShowAppTrendings() {
		return showAppTrendings;
	}

	public void setShowAppTrendings(String showAppTrendings) {
		this.showAppTrendings = showAppTrendings;
	}

	public String getShowrefnearn() {
		return showrefnearn;
	}

	public void setShowrefnearn(String showrefnearn) {
		this.showrefnearn = showrefnearn;
	}

	/**
	 * The port is stored as text, so a non-numeric value is accepted here and only fails wherever
	 * a caller parses it.
	 */
	public String getCalling_server_port() {
		return calling_server_port;
	}

	public void setCalling_server_port(String calling_server_port) {
		this.calling_server_port = calling_server_port;
	}

	public String getDemo_short_code() {
		return demo_short_code;
	}

	public void setDemo_short_code(String demo_short_code) {
		this.demo_short_code = demo_short_code;
	}

	public String getEcho_short_code() {
		return echo_short_code;
	}

	public void setEcho_short_code(String echo_short_code) {
		this.echo_short_code = echo_short_code;
	}

	public String getPrank_short_code() {
		return prank_short_code;
	}

	public void setPrank_short_code(String prank_short_code) {
		this.prank_short_code = prank_short_code;
	}

	public String getShort_code() {
		return short_code;
	}

	public void setShort_code(String short_code) {
		this.short_code = short_code;
	}

	public String getFaqURL() {
		return faqURL;
	}

	public void setFaqURL(String faqURL) {
		this.faqURL = faqURL;
	}

	public String getForceUpdateMessage() {
		return forceUpdateMessage;
	}

	public void setForceUpdateMessage(String forceUpdateMessage) {
		this.forceUpdateMessage = forceUpdateMessage;
	}

	public String getHide_cli() {
		return hide_cli;
	}

	public void setHide_cli(String hide_cli) {
		this.hide_cli = hide_cli;
	}

	public String getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getShow_coupon() {
		return show_coupon;
	}

	public void setShow_coupon(String show_coupon) {
		this.show_coupon = show_coupon;
	}

	public String getTrendingURL() {
		return trendingURL;
	}

	public void setTrendingURL(String trendingURL) {
		this.trendingURL = trendingURL;
	}

	/**
	 * Uses a get prefix rather than is for a boolean; JavaBeans naming accepts either form for
	 * boolean properties.
	 */
	public boolean getShowImpulseBuy() {
		return showImpulseBuy;
	}

	public void setShowImpulseBuy(boolean showImpulseBuy) {
		this.showImpulseBuy = showImpulseBuy;
	}

	public String getNotifications() {
		return notifications;
	}

	public void setNotifications(String notifications) {
		this.notifications = notifications;
	}

	public boolean getShowRechargeBalance() {
		return showRechargeBalance;
	}

	public void setShowRechargeBalance(boolean showRechargeBalance) {
		this.showRechargeBalance = showRechargeBalance;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to or clearing the result changes this
	 * object's state.
	 */
	public ArrayList<String> getPatternArray() {
		return patternArray;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes the caller makes to that list
	 * show up here too.
	 */
	public void setPatternArray(ArrayList<String> patternArray) {
		this.patternArray = patternArray;
	}
}
