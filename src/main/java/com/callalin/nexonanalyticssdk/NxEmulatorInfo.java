/*
 * Decides whether the app runs on an emulator and, if so, which one, by combining Build
 * properties, the radio baseband version, the CPU model from /proc/cpuinfo and the package of the
 * default home launcher. detectEmulator drives the checks: the system-property test and the CPU
 * test both run. Only when the properties point to an emulator and the CPU model is not a mobile
 * one is the launcher resolved into a name. The enum has one instance and keeps no state between
 * calls.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

enum NxEmulatorInfo {
    INSTANCE;

    public static final String VALUE_NO_EMULATOR = "NoEmulator";

    public static final String PACKAGE_LAUNCHER_MEMU = "com.microvirt";
    public static final String PACKAGE_LAUNCHER_NOX = "com.vphone";
    public static final String PACKAGE_LAUNCHER_LDPLAYER = "com.ldmnq";
    public static final String PACKAGE_LAUNCHER_BLUESTACKS = "com.bluestacks";

    public static final String NAME_EMULATOR_MEMU = "Memu";
    public static final String NAME_EMULATOR_NOX = "Nox";
    public static final String NAME_EMULATOR_LDPLAYER = "Ldplayer";
    public static final String NAME_EMULATOR_BLUESTACKS = "Bluestacks";

    public static final String KEY_CPU_MODEL = "cpu_model";

    public static NxEmulatorInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Returns "NoEmulator" unless both conditions hold; for example, a device whose Build values
     * look generic but whose CPU model contains "arm" still reports NoEmulator.
     */
    public String detectEmulator() {
        String emulatorName = VALUE_NO_EMULATOR;
        boolean existEmulSysProperty = findEmulatorSystemProperty();
        boolean existRealMobileCpuModel = findRealMobileDeviceCpuInfo();
        NxLogcat.i("Emulator system flag : " + existEmulSysProperty + ", Real Mobile Cpu Model flag : " + existRealMobileCpuModel);
        if (existEmulSysProperty && !existRealMobileCpuModel) {
            emulatorName = getEmulatorName();
        }
        return emulatorName;
    }

    //Emulator system property check
    public boolean findEmulatorSystemProperty() {
        //true => emulator properties found
        boolean existEmulBasicProperty = checkBasic();
        //true => baseband present (real device)
        boolean existBaseband = checkBaseBand();

        // With no emulator-like Build values the baseband decides: a non-empty radio version means
        // a real device, while an empty or null one is treated as an emulator.
        if (!existEmulBasicProperty) {
            NxLogcat.i("Emulator basic property : " + existEmulBasicProperty + ", baseband : " + existBaseband);
            if (existBaseband) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    //Check Emulator Basic properies => model, manufacture, brand and etc..
    public boolean checkBasic() {
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.PRODUCT.equals("sdk")
                || Build.PRODUCT.equals("google_sdk")
                || Build.PRODUCT.equals("sdk_x86")
                || Build.PRODUCT.equals("vbox86p");

        if (!result) {
            // These checks run only when the list above matched nothing: a generic brand together
            // with a generic device name, then the product name once more.
            result = result || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
            if (!result) {
                result = result || ("google_sdk".equals(Build.PRODUCT));
            }
        }

        return result;
    }

    //Check BaseBand => Get BaseBand from build spec
    public boolean checkBaseBand() {
        String baseband = Build.getRadioVersion();
        NxLogcat.d("base band : " + baseband);
        if (baseband == null || baseband.isEmpty()) {
            return false;
        }
        return true;
    }

    //Find Mobile Device CPU Info => real device if model contains "aarch", "arm" or "atom"
    public boolean findRealMobileDeviceCpuInfo() {
        // Starts as true, so a missing or empty model line in cpuinfo counts as a real mobile CPU
        // and keeps detectEmulator from reporting an emulator.
        boolean value = true;
        Map<String, String> cupInfo = getCPUInfo();
        String cpuModel = cupInfo.get(KEY_CPU_MODEL);
        NxLogcat.i("cpu model : " + cpuModel);
        if (cpuModel != null && !cpuModel.isEmpty()) {
            cpuModel = cpuModel.toLowerCase();
            value = cpuModel.contains("aarch") || cpuModel.contains("arm") || cpuModel.contains("atom");
        }
        return value;
    }

    /**
     * The launcher package is matched by substring in a fixed order, Nox first; when none matches,
     * the raw package name itself is returned as the emulator name.
     */
    public String getEmulatorName() {
        String pkgName = getLauncherPackageName();
        String emulName = pkgName;
        if (pkgName.contains(PACKAGE_LAUNCHER_NOX)) {
            emulName = NAME_EMULATOR_NOX;
        } else if (pkgName.contains(PACKAGE_LAUNCHER_MEMU)) {
            emulName = NAME_EMULATOR_MEMU;
        } else if (pkgName.contains(PACKAGE_LAUNCHER_LDPLAYER)) {
            emulName = NAME_EMULATOR_LDPLAYER;
        } else if (pkgName.contains(PACKAGE_LAUNCHER_BLUESTACKS)) {
            emulName = NAME_EMULATOR_BLUESTACKS;
        }
        return emulName;
    }

    public String getLauncherPackageName() {
        PackageManager localPackageManager = NxContextManager.getInstance().getContext().getPackageManager();
        Intent localIntent = new Intent("android.intent.action.MAIN");
        localIntent.addCategory("android.intent.category.HOME");
        // Resolves the default activity for the HOME intent, which is the launcher the system
        // would start; this needs the context held by the context manager.
        ResolveInfo resolveInfo = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = resolveInfo.activityInfo.packageName;
        NxLogcat.i("Launcher Package Name : " + packageName);
        return packageName;
    }

    //Emulator Check -> Check CPU info
    public Map<String, String> getCPUInfo() {

        Map<String, String> cpuInfo = new HashMap<String, String>();


        BufferedReader cpuReader = null;
        try {
            cpuReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String str = null;
            while ((str = cpuReader.readLine()) != null) {
                // Each "key : value" line is split on colons, and only the part between the first
                // and second colon becomes the value.
                String[] data = str.split(":");
                if (data.length > 1) {
                    // Spaces in keys become underscores, so "model name" turns into "model_name"
                    // and is then stored under KEY_CPU_MODEL.
                    String key = data[0].trim().replace(" ", "_");
                    if (key.equals("model_name")) {
                        key = KEY_CPU_MODEL;
                    }
                    String value = data[1].trim();
                    if (key.equals(KEY_CPU_MODEL)) {
                        // Runs of whitespace inside the model string are collapsed to single
                        // spaces.
                        value = value.replaceAll("\\s+", " ");
                    }
                    // Repeated keys, such as those from one block per processor, overwrite earlier
                    // ones, so the last block's values remain.
                    cpuInfo.put(key, value);
                }
            }
        } catch (FileNotFoundException e) {
            NxLogcat.e("FileNotFoundException : " + e.getMessage());
        } catch (IOException e) {
            NxLogcat.e("IOException : " + e.getMessage());
        } finally {
            if (cpuReader != null) {
                NxUtils.close(cpuReader);
            }
        }

        // If the file cannot be opened or read, whatever was parsed so far is returned, possibly
        // an empty map.
        return cpuInfo;
    }
}
