package kr.co.callalin.npaccount.board.result;

import com.callalin.core.requestpostman.result.NXToyResult;

import kr.co.callalin.npaccount.board.result.model.NXToyCommunityHome;

/**
 * The community server's home: what the home tab shows, and the title of the user's thread list.
 */
public class NXToyGetCommunityResult extends NXToyResult {
    public NXToyCommunityHome communityHome;
    public String userTitle;
}
