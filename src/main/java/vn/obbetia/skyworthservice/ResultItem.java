/*
 * Holds one result record of code, key, message and two dates, set through either constructor or
 * the setters.
 */
package vn.obbetia.skyworthservice;

public class ResultItem{
	
	private String code;
	private String key;
	private String activatedDate;
	private String expireddate;
	private String msg;
	
	/**
	 * Message-only form; the other four fields stay null.
	 */
	public ResultItem(String msg)
	{
		this.msg = msg;
	}
	
	public ResultItem(String code, String key, String msg,String activatedDate, String expireddate)
	{
		this.code = code;
		this.key = key;
		this.activatedDate= activatedDate;
		this.expireddate = expireddate;
		this.msg = msg;
	}
	public ResultItem(){} 	
	
	/**
	 * Each getter prepends "", so none returns null; an unset field reads back as the
	 * four-character text "null".
	 */
	public String getCode() {
		return (""+code);
	}

	public void setCode(String code) {
		this.code = code;
	}
	public String getKey() {
		return (""+key);
	}

	public void setKey(String key) {
		this.key = key;
	}
	public String getMessage() {
		return (""+msg);
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public String getActivatedDate() {
		return (""+activatedDate);
	}

	public void setActivatedDate(String activatedDate) {
		this.activatedDate = activatedDate;
	}
	
	public String getExpireddate() {
		return (""+expireddate);
	}

	public void setExpireddate(String expireddate) {
		this.expireddate = expireddate;
	}
}
