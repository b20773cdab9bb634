package com.norletor.internal;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int smart_id_board_account_authenticator = 0x7f0f0000;
        public static final int smart_id_user_account_authenticator = 0x7f0f0001;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f0c001b;
    }
}
