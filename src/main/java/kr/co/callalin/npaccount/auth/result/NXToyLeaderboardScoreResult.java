package kr.co.callalin.npaccount.auth.result;

import com.callalin.core.requestpostman.result.NXClassInfo;
import com.callalin.core.requestpostman.result.NXToyResult;

/**
 * A leaderboard score. Its 64-bit numbers are sent to native code as strings.
 */
public class NXToyLeaderboardScoreResult extends NXToyResult {
    public ResultSet result;

    public NXToyLeaderboardScoreResult() {
        super();
        result = new ResultSet();
    }

    public static class ResultSet extends NXClassInfo {
        public long rank;
        public long rawScore;
        public long timestampMillis;
    }
}
