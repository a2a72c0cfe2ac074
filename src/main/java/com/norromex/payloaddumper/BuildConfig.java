package com.norromex.payloaddumper;

public final class BuildConfig {
        public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.norromex.payloaddumper";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "0.1.2";

    public static final String USER_AGENT = "PayloadDumper-GUI/" + VERSION_NAME;
    public static final String GITHUB_URL = "https://github.com/example-dev";
    public static final String TELEGRAM_URL = "https://t.me/example_dev";
    public static final String REPO_URL = "https://github.com/example-dev/payload-dumper-gui";
    public static final String GITHUB_API_URL = "https://api.github.com/repos/example-dev/payload-dumper-gui/releases/latest";
}
