package com.drarania.unity.luid;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131689503;

        private string() {
        }
    }

    public static final class xml {
        public static final int luid_backup_rule = 2131886084;

        private xml() {
        }
    }

}
