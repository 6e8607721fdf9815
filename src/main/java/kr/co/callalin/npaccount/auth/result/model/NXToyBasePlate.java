package kr.co.callalin.npaccount.auth.result.model;

import com.callalin.core.requestpostman.result.NXClassInfo;

import java.util.List;

/**
 * The settings plate: its title, its items in grid order, and the notice group its "today" item
 * opens.
 */
public class NXToyBasePlate extends NXClassInfo {
    public String title;
    public List<NXToyPlateInfo> items;
    public int group;
}
