/*
 * Holds one static list of bottom menu items, shared by all code in the process.
 */
package plobalapps.android.baselib.common;

import java.util.ArrayList;

import plobalapps.android.baselib.models.BottomMenuItem;

/**
 * State shared across screens: the bottom menu items built from the init reply's features.
 */
public class GlobalData {

    public static ArrayList<BottomMenuItem> bottomMenuItems = new ArrayList<>();
}
