package com.sylelin.elfland.merge.magic.dragon.match.mergegame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylelin.elfland.merge.magic.dragon.match.mergegame";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 390;
  public static final String VERSION_NAME = "1.8.6";
}
