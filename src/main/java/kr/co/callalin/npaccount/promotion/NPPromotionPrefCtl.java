package kr.co.callalin.npaccount.promotion;

import com.callalin.platform.NXPFinalizer;

/**
 * Holder of the promotions' preferences. The SDK's reset drops the instance through finalizer.
 */
public class NPPromotionPrefCtl {

    private static NPPromotionPrefCtl instance;
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            instance = null;
        }
    };

    public static synchronized NPPromotionPrefCtl getInstance() {
        if (instance == null) {
            instance = new NPPromotionPrefCtl();
        }
        return instance;
    }

    private NPPromotionPrefCtl() {
    }
}
