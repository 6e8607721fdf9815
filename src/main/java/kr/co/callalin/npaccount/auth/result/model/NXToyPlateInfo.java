package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

import java.util.Map;

/**
 * One item of the settings plate: the code that picks its screen, its title, and what that screen
 * needs (a URL and query, a forum id, labels, or the game's own meta).
 */
public class NXToyPlateInfo extends NXClassInfo {
    public String code;
    public String title;
    public Map<String, Object> meta;
}
