package kr.co.callalin.npaccount.plate.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

import java.util.List;

/**
 * The game's information: its title, its age rating ("0", "12", "15", "18", or "99" for a trial)
 * with the rating's descriptors, and the company behind it.
 */
public class NXToyGameInfoResult extends NXToyResult {
    public ResultSet result;

    public NXToyGameInfoResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public String title;
        public String grbRating;
        public List<String> grbField;
        public String company;
        public String companyNo;
    }
}
