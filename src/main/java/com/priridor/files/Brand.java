package com.priridor.files;

/** Credit and copyright strings. */
public class Brand {
    public static final String NAME_AR = "\u0623\u0644\u064A\u0643\u0633 \u0633\u0627\u0645\u0628\u0644";
    public static final String NAME_EN = "Alex Sample";
    public static final String CREDIT = "\u0641\u0643\u0631\u0629 \u0648\u0628\u0631\u0645\u062C\u0629: " + NAME_EN;
    public static final String ABOUT_LINES = CREDIT + "\n" + NAME_AR;
    public static final String COPYRIGHT = "\u00A9 2026 " + NAME_EN;
}
