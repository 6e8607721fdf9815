package kr.co.callalin.npaccount.listener;

/**
 * Told the result code of a push registration.
 */
public interface NPGCMListener {
    void onResult(int resultCode);
}
