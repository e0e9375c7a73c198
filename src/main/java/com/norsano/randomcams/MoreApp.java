/*
 * Holder for one entry parsed from the more-apps JSON, with optional install links and, for
 * entries with several links, their store-row table.
 */
package com.norsano.randomcams;

import android.widget.TableLayout;

public class MoreApp {
    public int id;
    public String name;
    public String icon;
    public String os;

    public String install_amazon_appstore;
    public String install_google_play;
    public String install_direct;
    public String install_apple_appstore;
    public String install_windows_store;

    public TableLayout tableLayout;
}
