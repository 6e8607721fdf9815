/*
 * Keeps patch files and patch state on disk under a PUB root folder that has three subfolders,
 * Temp, Resource and Patch, each created on first use. State such as the version map, file hash
 * map, patch data, download list and downloading group name is stored as Java-serialized objects
 * through one private read/write pair, so loaders give null or a default when a file is absent or
 * unreadable. New state is mostly written into Temp and later moved into Patch. applyPatchGroup
 * moves the hash and version files, then merges a downloaded group folder from Temp into Resource.
 * Lookups fall back from Patch to Resource, moving the file into Patch when it is found there, and
 * from Resource to bundled assets.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PatchFileManager {
    /**
     * Cached on the first getRootDir call and never reset, so every later path is built from the
     * root chosen at that moment.
     */
    private static File rootDir = null;

    // Returns -1 when the version map file does not exist in the given directory.
    static int getVersionFromMap(String key, File dir) {
        // readObject also yields null when the file exists but cannot be deserialized, so that
        // case returns -1 as well.
        Map versions = readObject(new File(dir, "patch.version.map"));
        if (versions != null) {
            // A map that exists but lacks the key gives 0, not -1, so getVersionWithFallback stops
            // falling back in that case.
            return versions.containsKey(key) ? (Integer) versions.get(key) : 0;
        } else {
            return -1;
        }
    }

    static PatchData loadPatchData(Context context, boolean fromTemp) {
        // fromTemp picks Temp or Patch, matching the toTemp flag of savePatchData.
        File file = new File(fromTemp ? getTempDir(context) : getPatchDir(context), "patchData");
        return readObject(file);
    }

    static File resolveResourceDir(Context context) {
        return getResourceDir(context);
    }

    static String findResourcePath(Context context, String name) {
        if (name.isEmpty()) {
            return null;
        } else {
            // Only one leading slash is stripped, e.g. "/img/a.png" becomes "img/a.png".
            if (name.indexOf("/") == 0) {
                name = name.substring(1);
            }

            File file = new File(getResourceDir(context), name);
            // A file in the Resource folder wins; otherwise the name is looked up among bundled
            // assets, giving null when it is not there either.
            return file.exists() ? file.getPath() : findAssetPath(context, name);
        }
    }

    /**
     * Reads the stream to its end and closes it, returning the digest as lowercase hex, or null if
     * hashing or reading fails.
     */
    private static String computeMd5(InputStream stream, String name) {
        String hash = null;
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16384];

            InputStream digestStream = new DigestInputStream(stream, digest);

            try {
                // The loop body is empty because DigestInputStream updates the digest as the bytes
                // are read.
                while (digestStream.read(buffer) > -1) {
                    ;
                }
            } finally {
                // Closing the digest stream also closes the wrapped stream, so callers do not
                // close it themselves.
                digestStream.close();
            }

            // MD5 gives 16 bytes, so the hex string is 32 characters long.
            hash = toHexString(digest.digest());
            Logger.debug(name + " Hash : " + hash);
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Both arguments must be non-null; an empty one gives null. One trailing slash on base and one
     * leading slash on child are removed, e.g. "g/" and "/a.png" give "g/a.png".
     */
    static String joinPath(String base, String child) {
        if (!base.isEmpty() && !child.isEmpty()) {
            if (base.lastIndexOf("/") == base.length() - 1) {
                base = base.substring(0, base.length() - 1);
            }

            if (child.indexOf("/") == 0) {
                child = child.substring(1);
            }

            return base + "/" + child;
        } else {
            return null;
        }
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        byte[] source = bytes;
        int length = bytes.length;

        for (int index = 0; index < length; ++index) {
            byte value = source[index];
            // For a byte, %02x formats the unsigned value, so -1 becomes "ff" and 10 becomes "0a".
            builder.append(String.format("%02x", value));
        }

        return builder.toString();
    }

    /**
     * Returns null when dir is missing or not a directory; otherwise gives paths of regular files
     * relative to the first dir, e.g. "sub/x.png" for dir/sub/x.png.
     */
    private static List<String> listFilesRecursive(File dir, String prefix) {
        ArrayList paths = null;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            paths = new ArrayList();
            File[] children = dir.listFiles();
            int count = children.length;

            for (int index = 0; index < count; ++index) {
                File child = children[index];
                String relativePath;
                if (prefix != null && prefix.length() > 0) {
                    relativePath = joinPath(prefix, child.getName());
                } else {
                    relativePath = child.getName();
                }

                if (child.isDirectory()) {
                    // The prefix grows at each level, so nested entries keep their full relative
                    // path.
                    paths.addAll(listFilesRecursive(child, relativePath));
                } else {
                    paths.add(relativePath);
                }
            }
        }

        return paths;
    }

    static Map<String, String> loadFileHashes(File dir) {
        File file = new File(dir, "patch.file.hash");
        return readObject(file);
    }

    /**
     * Acts only when the file is found among bundled assets with a matching MD5; it then removes
     * the group copy in Temp and the copy in Resource.
     */
    static void cleanUpPatch(Context context, FileInfoBase info) {
        if (info != null) {
            if (!isTempPatchValid(context, info, true)) {
                return;
            }

            File tempFile = getTempFile(context, joinPath(info.getGroupName(), info.getFileName()));
            deleteRecursively(tempFile);
            File resourceFile = getResourceFile(context, info.getFileName());
            deleteRecursively(resourceFile);
        }

    }

    /**
     * Names are paths relative to the Resource folder, so keep must hold names in that same form,
     * e.g. "sub/x.png".
     */
    static void deleteUnusedResources(Context context, Set<String> keep) {
        for (String name : listResourceFiles(context)) {
            if (!keep.contains(name)) {
                Logger.debug("Delete " + name + " in resource directory");
                deleteRecursively(new File(getResourceDir(context), name));
            }
        }

    }

    /**
     * Merges source into target: directories are walked recursively and created at the target, and
     * files are moved by rename. Source directories are left behind, empty once their files have
     * moved.
     */
    private static void moveFiles(File source, File target) {
        if (source != null && target != null) {
            if (source.exists()) {
                if (source.isDirectory()) {
                    if (!target.exists()) {
                        target.mkdirs();
                    }

                    if (target.exists()) {
                        File[] children = source.listFiles();
                        int count = children.length;

                        for (int index = 0; index < count; ++index) {
                            File child = children[index];
                            moveFiles(child, new File(target, child.getName()));
                        }
                    }
                } else {
                    if (!target.exists()) {
                        // The parent folder must exist for renameTo to put the file there.
                        ensureParentDir(target);
                    } else {
                        // An existing target file is deleted first so the rename can take its
                        // place.
                        target.delete();
                    }

                    source.renameTo(target);
                }
            }

        }
    }

    /**
     * Unlike most state, the obb version is written straight into Patch.
     */
    static boolean saveObbVersion(Context context, int version) {
        File file = new File(getPatchDir(context), "patch.obb.version");
        return writeObject(version, file);
    }

    /**
     * Starts from the committed map in Patch, adds or overwrites the key, and writes the result to
     * Temp; e.g. Patch {a=3} plus key b at 5 gives Temp {a=3, b=5}. clearVersionMap later moves it
     * into Patch.
     */
    static boolean saveVersion(Context context, int version, String key) {
        File patchFile = new File(getPatchDir(context), "patch.version.map");
        Object versions = readObject(patchFile);
        if (versions == null) {
            versions = new HashMap();
        }

        ((Map) versions).put(key, version);
        File tempFile = new File(getTempDir(context), "patch.version.map");
        return writeObject(versions, tempFile);
    }

    /**
     * True if the Resource copy or Temp group copy passes isResourceValid, or the bundled asset
     * passes isTempPatchValid.
     */
    static boolean isPatchAvailable(Context context, FileInfoBase info, boolean checkHash) {
        return info != null && (isResourceValid(context, info, checkHash) || isTempPatchValid(context, info, checkHash));
    }

    static boolean savePatchData(Context context, PatchData data, boolean toTemp) {
        File file = new File(toTemp ? getTempDir(context) : getPatchDir(context), "patchData");
        return writeObject(data, file);
    }

    static boolean saveDownloadFilesInfo(Context context, List<NXPatcher.FileEntry> entries) {
        File file = getDownloadFilesInfoFile(context);
        return writeObject(entries, file);
    }

    static boolean savePrevInformation(Context context, Map<String, Object> information) {
        File file = new File(getTempDir(context), "patch.prev.information");
        return writeObject(information, file);
    }

    /**
     * A null object or file gives false, and so does an IOException, whose trace is printed.
     */
    private static <T> boolean writeObject(T object, File file) {
        boolean written = false;
        if (object != null && file != null) {
            try (FileOutputStream fileStream = new FileOutputStream(file);
                 ObjectOutputStream objectStream = new ObjectOutputStream(fileStream)) {
                objectStream.writeObject(object);
                objectStream.flush();
                objectStream.close();
                written = true;
            } catch (IOException e) {
                e.printStackTrace();

                written = false;
            }

            return written;
        } else {
            return false;
        }
    }

    /**
     * A null name returns the Temp folder itself; otherwise the parent folders of the path are
     * created as a side effect, e.g. "g/a/b.png" creates Temp/g/a.
     */
    static File getTempFile(Context context, String name) {
        Object result = null;
        if (name == null) {
            result = getTempDir(context);
        } else {
            File file = new File(getTempDir(context), name);
            ensureParentDir(file);
            result = file;
        }

        return (File) result;
    }

    /**
     * If dir is not a directory, listFiles gives null; the exception this raises is caught, so an
     * empty list is returned.
     */
    static List<File> listAllFiles(File dir) {
        ArrayList files = new ArrayList();
        File[] children = dir.listFiles();

        try {
            int count = children.length;

            for (int index = 0; index < count; ++index) {
                File child = children[index];
                if (child.isDirectory()) {
                    files.addAll(listAllFiles(child));
                } else {
                    files.add(child);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return files;
    }

    /**
     * Deletes the folder's contents; the Patch folder itself stays.
     */
    static void clearPatchDir(Context context) {
        if (context != null) {
            clearDirectory(getPatchDir(context));
        }

    }

    /**
     * Checks bundled assets, not the Temp folder: the asset must open, and with checkHash its MD5
     * must equal the info hash ignoring case. Any exception in the check gives false.
     */
    static boolean isTempPatchValid(Context context, FileInfoBase info, boolean checkHash) {
        Object found = null;
        if (info != null) {
            String assetPath = findAssetPath(context, info.getFileName());
            if (assetPath == null) {
                return false;
            }

            if (checkHash) {
                try {
                    InputStream stream = context.getAssets().open(info.getFileName());
                    boolean matches = info.getHash().equalsIgnoreCase(computeMd5(stream, info.getFileName()));
                    if (!matches) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }

            // found only records that the checks passed; the method returns its non-null state.
            found = info;
        }

        return found != null;
    }

    /**
     * Entries in hashes override existing ones with the same key; the merged map goes to Temp,
     * e.g. {a=x} plus {a=y, b=z} gives {a=y, b=z}.
     */
    static boolean saveFileHashes(Context context, Map<String, String> hashes) {
        Map merged = getFileHashes(context);
        merged.putAll(hashes);
        File file = new File(getTempDir(context), "patch.file.hash");
        return writeObject(merged, file);
    }

    static File getPatchFile(Context context, String name) {
        return name == null ? null : new File(getPatchDir(context), name);
    }

    /**
     * Returns null when the file cannot be opened or read; equalsIgnoreCase against null is false,
     * so callers then treat the file as invalid.
     */
    private static String computeFileMd5(File file) {
        String hash = null;

        try {
            FileInputStream stream = new FileInputStream(file);
            hash = computeMd5(stream, file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Removes only the committed copy in Patch; a patchData file in Temp stays.
     */
    static void deletePatchData(Context context) {
        if (context != null) {
            File file = getPatchFile(context, "patchData");
            deleteRecursively(file);
        }

    }

    // Checks the resource directory first, then the group's copy in the temp directory.
    static boolean isResourceValid(Context context, FileInfoBase info, boolean checkHash) {
        boolean valid = false;
        if (info != null) {
            File resourceFile = new File(getResourceDir(context), info.getFileName());
            // The hash is computed only when checkHash is set; otherwise existence is enough.
            if (resourceFile.exists() && (!checkHash || info.getHash().equalsIgnoreCase(computeFileMd5(resourceFile)))) {
                valid = true;
            } else {
                String tempPath = joinPath(info.getGroupName(), info.getFileName());
                // joinPath gives null for an empty group or file name, leaving the result false.
                if (tempPath != null) {
                    File tempFile = getTempFile(context, tempPath);
                    valid = tempFile.exists() && (!checkHash || info.getHash().equalsIgnoreCase(computeFileMd5(tempFile)));
                }
            }
        }

        return valid;
    }

    static File getResourceFile(Context context, String name) {
        return name == null ? null : new File(getResourceDir(context), name);
    }

    /**
     * The cast is unchecked, so a stored object of another type fails at the caller. Missing files
     * and read failures give null.
     */
    private static <T> T readObject(File file) {
        Object object = null;
        if (file != null && file.exists()) {
            try (FileInputStream fileStream = new FileInputStream(file);
                 ObjectInputStream objectStream = new ObjectInputStream(fileStream)) {
                object = objectStream.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        return (T) object;
    }

    static void clearTempDir(Context context) {
        if (context != null) {
            clearDirectory(getTempDir(context));
        }

    }

    static void clearResourceDir(Context context) {
        if (context != null) {
            clearDirectory(getResourceDir(context));
        }

    }

    /**
     * name is relative to the Temp folder and may name a directory.
     */
    static void deleteTempFile(Context context, String name) {
        if (name != null) {
            File file = new File(getTempDir(context), name);
            if (file.exists()) {
                Logger.warn(file.getName() + " was deleted because it was invalid.");
                deleteRecursively(file);
            }

        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. Failures are
     * logged, not thrown.
     */
    private static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                int count = children.length;

                for (int index = 0; index < count; ++index) {
                    File child = children[index];
                    deleteRecursively(child);
                }
            }

            if (!file.delete()) {
                Logger.error("Can't delete " + file.getPath());
            }
        }

    }

    /**
     * moveFiles deletes any existing Patch/patchData before renaming the Temp copy over it.
     */
    static void movePatchDataToPatch(Context context) {
        File tempFile = new File(getTempDir(context), "patchData");
        if (tempFile.exists()) {
            File patchFile = new File(getPatchDir(context), "patchData");
            moveFiles(tempFile, patchFile);
        }

    }

    static void deleteResourceFile(Context context, String name) {
        if (name != null) {
            File file = new File(getResourceDir(context), name);

            try {
                if (file.exists()) {
                    Logger.warn(file.getName() + " was deleted because it was invalid.");
                    deleteRecursively(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only the contents are deleted; the folder itself remains.
     */
    private static void clearDirectory(File dir) {
        if (dir != null && dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
            File[] children = dir.listFiles();
            int count = children.length;

            for (int index = 0; index < count; ++index) {
                File child = children[index];
                deleteRecursively(child);
            }
        }

    }

    private static List<String> listRelativeFiles(File dir) {
        return listFilesRecursive(dir, null);
    }

    /**
     * Moves the hash file written by saveFileHashes from Temp into Patch.
     */
    static void clearFileHashes(Context context) {
        moveStateFile(context, "patch.file.hash");
    }

    /**
     * The order matters: the hash and version files move into Patch, then the group folder's files
     * merge into Resource, replacing same-named files. The group folder is deleted last, because
     * moveFiles leaves its emptied directories behind.
     */
    static void applyPatchGroup(Context context, String groupName) {
        File groupDir = getTempFile(context, groupName);
        File resourceDir = getResourceDir(context);
        clearFileHashes(context);
        clearVersionMap(context);
        moveFiles(groupDir, resourceDir);
        deleteRecursively(groupDir);
    }

    static void clearVersionMap(Context context) {
        moveStateFile(context, "patch.version.map");
    }

    static boolean saveDownloadingGroup(Context context, String groupName) {
        File file = new File(getTempDir(context), "patch.downloading.groupname");
        return writeObject(groupName, file);
    }

    private static boolean ensureParentDir(File file) {
        File parent = file.getParentFile();
        return parent.exists() || parent.mkdirs();
    }

    /**
     * Reads the version map in Temp, giving 0 when the map or the key is missing.
     */
    static int getTempVersion(Context context, String key) {
        int version = 0;
        File file = new File(getTempDir(context), "patch.version.map");
        Map versions = readObject(file);
        if (versions != null && versions.containsKey(key)) {
            version = (Integer) versions.get(key);
        }

        return version;
    }

    static List<NXPatcher.FileEntry> loadDownloadFilesInfo(Context context) {
        File file = getDownloadFilesInfoFile(context);
        return readObject(file);
    }

    /**
     * 0 when no obb version has been saved.
     */
    static int getObbVersion(Context context) {
        File file = new File(getPatchDir(context), "patch.obb.version");
        Object stored = readObject(file);
        return stored == null ? 0 : (Integer) stored;
    }

    /**
     * Tries Patch first, then Resource, and moves a map found in Resource into Patch so the next
     * call finds it there. E.g. with no Patch map and Resource {k=7}, the result is 7 and the file
     * moves; with neither map the result is 0.
     */
    static int getVersionWithFallback(Context context, String key) {
        int version = getVersionFromMap(key, getPatchDir(context));
        if (version < 0) {
            version = getVersionFromMap(key, getResourceDir(context));
            if (version < 0) {
                version = 0;
            } else {
                moveResourceFile(context, "patch.version.map");
            }
        }

        return version;
    }

    static String getDownloadingGroup(Context context) {
        File file = new File(getTempDir(context), "patch.downloading.groupname");
        Object stored = readObject(file);
        // An empty string means no group is recorded.
        return stored == null ? "" : (String) stored;
    }

    // Moves a state file from the temp directory into the patch directory.
    private static void moveStateFile(Context context, String name) {
        File tempFile = getTempFile(context, name);
        File patchFile = getPatchFile(context, name);
        moveFiles(tempFile, patchFile);
    }

    static Map<String, Object> loadPrevInformation(Context context) {
        File file = new File(getTempDir(context), "patch.prev.information");
        Map information = readObject(file);
        if (information == null) {
            information = new HashMap();
        }

        return information;
    }

    /**
     * Moves a file from the Resource folder into Patch.
     */
    private static void moveResourceFile(Context context, String name) {
        File resourceFile = getResourceFile(context, name);
        File patchFile = getPatchFile(context, name);
        moveFiles(resourceFile, patchFile);
    }

    static void deleteDownloadingGroup(Context context) {
        File file = new File(getTempDir(context), "patch.downloading.groupname");
        deleteRecursively(file);
    }

    private static String findAssetPath(Context context, String name) {
        String tempPath = null;

        if (!name.isEmpty()) {

            try {
                // The asset is opened only to test that it exists and is closed right away; the
                // returned path is built from the configured streaming assets path, not from the
                // asset stream.
                context.getAssets().open(name).close();
                tempPath = joinPath(NXPatcher.getConfig().getStreamingAssetsPath(), name);
            }
            catch (Exception e) {
                // the asset does not exist
            }
        }

        return tempPath;
    }

    static void deleteDownloadFilesInfo(Context context) {
        File file = getDownloadFilesInfoFile(context);
        deleteRecursively(file);
    }

    /**
     * Same fallback as getVersionWithFallback: Patch, then Resource with a move into Patch, else a
     * new empty map.
     */
    static Map<String, String> getFileHashes(Context context) {
        Map hashes = loadFileHashes(getPatchDir(context));
        if (hashes == null) {
            hashes = loadFileHashes(getResourceDir(context));
            if (hashes != null) {
                moveResourceFile(context, "patch.file.hash");
            } else {
                hashes = new HashMap();
            }
        }

        return hashes;
    }

    static List<String> listResourceFiles(Context context) {
        return listRelativeFiles(getResourceDir(context));
    }

    /**
     * Bytes usable on the volume that holds the root folder.
     */
    static long getUsableSpace(Context context) {
        return getRootDir(context).getUsableSpace();
    }

    /**
     * Returns null when the folder is missing and cannot be created.
     */
    private static File getTempDir(Context context) {
        File dir = new File(getRootDir(context), "Temp");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    private static File getResourceDir(Context context) {
        File dir = new File(getRootDir(context), "Resource");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    private static File getPatchDir(Context context) {
        File dir = new File(getRootDir(context), "Patch");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        return dir;
    }

    /**
     * The configured file root wins; otherwise the app's external files folder is used, with PUB
     * appended in both cases. context is only used on the first call.
     */
    private static File getRootDir(Context context) {
        if (rootDir == null) {
            File fileRoot = NXPatcher.getConfig().getFileRoot();
            if (fileRoot == null) {
                rootDir = context.getExternalFilesDir((String) null);
            } else {
                rootDir = fileRoot;
            }

            rootDir = new File(rootDir, "PUB");
            Logger.info("Default Directory : " + rootDir);
        }

        return rootDir;
    }

    /**
     * The download list lives in Temp, next to other uncommitted state.
     */
    private static File getDownloadFilesInfoFile(Context context) {
        return new File(getTempDir(context), "download_files_info");
    }
}
