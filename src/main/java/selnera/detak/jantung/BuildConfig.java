package selnera.detak.jantung;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
