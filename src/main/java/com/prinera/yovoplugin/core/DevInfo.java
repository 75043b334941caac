/*
 * Holds the Activity passed to YovoPurchase.Init for process-wide lookup; _activity returns null
 * before Init, and each later Init replaces it.
 */
package com.prinera.yovoplugin.core;

import android.app.Activity;

public class DevInfo
{
    private static final DevInfo m_instance = new DevInfo();

    private Activity m_activity = null;

    public static DevInfo _get()
    {
        return m_instance;
    }

    public void Init(Activity _activity)
    {
        m_activity = _activity;
    }

    public Activity _activity()
    {
        return m_activity;
    }
}
