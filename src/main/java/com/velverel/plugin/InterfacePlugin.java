package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plugin that the game reaches through PluginUtils by its plugin func number.
 */
public interface InterfacePlugin {

    /**
     * Should be unique among the registered plugins. Lookup takes the first match, and request
     * codes are built from it.
     */
    int getPluginFunc();

    String getPluginInfo();

    void changeConfigs(JSONObject pJsonParams);

    void setDebugMode(boolean pDebugMode);

    void sendCommand(int pCommandId, int pEventId, JSONObject pJsonParams);

    void onActivityResult(int pRequestCode, int pResultCode, Intent pData);

    void onLifeCycle(ActivityLifeCycle pCycle, Bundle pExtra);
}
