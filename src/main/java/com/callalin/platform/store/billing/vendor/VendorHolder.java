package com.callalin.platform.store.billing.vendor;

import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.NXPFinalizer;
import com.callalin.platform.store.billing.vendor.interfaces.VendorInterface;

/**
 * Holds the vendor billing library the app carries. Each vendor library brings its VendorInterface
 * under a known class name; the first one found is used, and none found leaves it null.
 */
public class VendorHolder {
    private static final String[] VENDOR_CLASS_NAMES = {
            "com.callalin.platform.store.billing.vendor.google.GoogleVendorManager",
            "com.callalin.platform.store.billing.vendor.onestore.OneStoreVendorManager",
            "com.callalin.platform.store.billing.vendor.samsung.SamsungVendorManager",
    };

    private static VendorHolder instance;

    private final VendorInterface vendorInterface;

    /**
     * Disposes the vendor and drops the holder, so the next getInstance looks the vendor up again.
     */
    private static NXPFinalizer finalizer = new NXPFinalizer() {
        @Override
        public void finalize() {
            synchronized (VendorHolder.class) {
                if (instance != null && instance.vendorInterface != null) {
                    instance.vendorInterface.dispose();
                }
                instance = null;
            }
        }
    };

    private VendorHolder() {
        this.vendorInterface = createVendorInterface();
    }

    public static synchronized VendorHolder getInstance() {
        if (instance == null) {
            instance = new VendorHolder();
        }
        return instance;
    }

    /**
     * Null when the app carries no vendor library.
     */
    public VendorInterface getVendorInterface() {
        return vendorInterface;
    }

    private static VendorInterface createVendorInterface() {
        for (String className : VENDOR_CLASS_NAMES) {
            try {
                VendorInterface vendor = (VendorInterface) Class.forName(className).newInstance();
                ToyLog.d("store vendor found", "class", className, "storeType", vendor.getStoreType());
                return vendor;
            } catch (Exception e) {
                ToyLog.d("store vendor not found :" + className);
            }
        }
        return null;
    }
}
