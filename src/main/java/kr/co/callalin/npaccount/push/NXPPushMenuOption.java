/*
 * Plain holder of the strings that NXPPushMenu.showMenu takes to label the consent screen. Every
 * field may stay null; nothing here checks or defaults them.
 */
package kr.co.callalin.npaccount.push;

/**
 * Title and row labels of the push consent settings screen.
 */
public class NXPPushMenuOption {
    private String title;
    private String pushLabelName;
    private String smsLabelName;
    private String nightPushLabelName;
    private String emailLabelName;

    /**
     * Leaves every label null until a setter fills it.
     */
    public NXPPushMenuOption() {
    }

    /**
     * Fills only the title, push and SMS labels; the night-push and email labels stay null unless
     * set afterwards.
     */
    public NXPPushMenuOption(String title, String pushLabelName, String smsLabelName) {
        this.title = title;
        this.pushLabelName = pushLabelName;
        this.smsLabelName = smsLabelName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPushLabelName() {
        return pushLabelName;
    }

    public void setPushLabelName(String pushLabelName) {
        this.pushLabelName = pushLabelName;
    }

    public String getSmsLabelName() {
        return smsLabelName;
    }

    public void setSmsLabelName(String smsLabelName) {
        this.smsLabelName = smsLabelName;
    }

    /**
     * Only a setter exists for this label in this class.
     */
    public void setNightPushLabelName(String nightPushLabelName) {
        this.nightPushLabelName = nightPushLabelName;
    }

    public String getEmailLabelName() {
        return emailLabelName;
    }

    public void setEmailLabelName(String emailLabelName) {
        this.emailLabelName = emailLabelName;
    }
}
