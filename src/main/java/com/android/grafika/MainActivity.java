package com.android.grafika;

/**
 * The activity reads only this class's name, as a log tag.
 */
public class MainActivity {
}
