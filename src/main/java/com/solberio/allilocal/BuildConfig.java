package com.solberio.allilocal;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
