package com.velverel.game;

import com.velverel.lib.VelverelActivity;

/**
 * The launcher activity.
 */
public class KozActivity extends VelverelActivity {
}
