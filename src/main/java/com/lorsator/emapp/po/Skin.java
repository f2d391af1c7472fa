package com.lorsator.emapp.po;

/**
 * The app's colour themes; the chosen one is saved by name under the preference "skin".
 */
public enum Skin {
    White,
    Black
}
