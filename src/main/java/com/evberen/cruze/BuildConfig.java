package com.evberen.cruze;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
