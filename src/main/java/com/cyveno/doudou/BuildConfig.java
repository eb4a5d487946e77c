package com.cyveno.doudou;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
