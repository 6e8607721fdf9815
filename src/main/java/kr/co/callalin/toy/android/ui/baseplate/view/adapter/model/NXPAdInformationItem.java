package kr.co.callalin.toy.android.ui.baseplate.view.adapter.model;

/**
 * One switch row of the ad information list: its label, whether it is on, and whether the user may
 * change it now.
 */
public class NXPAdInformationItem {
	private String title;
	private boolean checked;
	private boolean enabled = true;

	public NXPAdInformationItem(String title, boolean checked) {
		this.title = title;
		this.checked = checked;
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

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
