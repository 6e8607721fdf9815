package com.callalin.spw.global.resources;

public final class R
{
    public static final class array
    {
        public static final int facebook_read_permissions = 2130837504;
    }

    public static final class drawable
    {
        public static final int icon = 2131165461;
        public static final int notification = 2131165516;
    }

    public static final class mipmap
    {
        public static final int icon = 2131427332;
        public static final int notification = 2131427333;
    }

    public static final class string
    {
        public static final int app_id = 2131492895;
        public static final int app_name = 2131492896;
        public static final int default_web_client_id = 2131492943;
        public static final int firebase_database_url = 2131492946;
        public static final int gcm_defaultSenderId = 2131492947;
        public static final int google_api_key = 2131492948;
        public static final int google_app_id = 2131492949;
        public static final int google_storage_bucket = 2131492951;
        public static final int gplus_app_id = 2131492952;
        public static final int menu_settings = 2131492953;
    }
}
