package ru.evsaria.syrivan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.evsaria.syrivan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1070305;
  public static final String VERSION_NAME = "1.8";
  public static final String SPLASH_REDIRECT_URL = "https://redirect.appmetrica.yandex.com/serve/SPLASH_TRACKER_ID";
  public static final String APP_REDIRECT_URL = "https://redirect.appmetrica.yandex.com/serve/APP_TRACKER_ID";
}
