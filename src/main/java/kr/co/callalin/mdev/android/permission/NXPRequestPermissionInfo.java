package kr.co.callalin.mdev.android.permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Permissions to ask for together, each with the text that tells the user why, under one title.
 */
public class NXPRequestPermissionInfo {
    private String title;
    private final List<String> permissions = new ArrayList<>();
    private final List<String> descriptions = new ArrayList<>();

    private NXPRequestPermissionInfo() {
    }

    public String getTitle() {
        return title;
    }

    public String[] getPermissions() {
        return permissions.toArray(new String[0]);
    }

    public String getDescription(String permission) {
        return descriptions.get(permissions.indexOf(permission));
    }

    public static class Builder {
        private final NXPRequestPermissionInfo info = new NXPRequestPermissionInfo();

        public Builder setTitle(String title) {
            info.title = title;
            return this;
        }

        /**
         * The callers pass 0 as flag; it does not change how the permission is asked.
         */
        public Builder addPermission(String permission, int flag, String description) {
            info.permissions.add(permission);
            info.descriptions.add(description);
            return this;
        }

        public NXPRequestPermissionInfo build() {
            return info;
        }
    }
}
