package ch.bribedex.sphmtb;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
