package de.galvaza.android.rp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
