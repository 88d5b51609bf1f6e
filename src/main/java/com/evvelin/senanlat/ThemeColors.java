package com.evvelin.senanlat;

// Another name for ThemeUtils
public class ThemeColors extends ThemeUtils {
}
