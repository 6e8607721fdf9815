package kr.co.callalin.toy.android.ui.baseplate.view.adapter.model;

/**
 * One row of the ad-information list: a consent's title, whether it is given, and whether the user
 * may change it.
 */
public class NXPAdInformationItem {
	private String title;
	private boolean checked;
	private boolean enabled;

	public NXPAdInformationItem(String title, boolean checked, boolean enabled) {
		this.title = title;
		this.checked = checked;
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
