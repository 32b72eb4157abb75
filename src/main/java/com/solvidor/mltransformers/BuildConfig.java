package com.solvidor.mltransformers;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "com.solvidor.mltransformers";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String LIB_NAME = "vonagemltransformers";
    public static final String LIB_VERSION = "2.0.14";
}
