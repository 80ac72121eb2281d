package vn.obbetia.skyworthservice;

/**
 * One menu item: title, icon, page URL, description and its index in the menu arrays.
 */
public class RowItem {
	private String title;
	private int icon;
	private String pageUrl;
	private String desc;
	private int index;

	public RowItem(String title, int icon, String pageUrl) {
		this(title, icon, pageUrl, "", -1);
	}

	public RowItem(String title, int icon, String pageUrl, String desc, int index) {
		this.title = title;
		this.icon = icon;
		this.pageUrl = pageUrl;
		this.desc = desc;
		this.index = index;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getDesc() {
		return desc;
	}

	public int getIndex() {
		return index;
	}
}
