package com.quarolin.lite.models;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * One app offered by the share chooser: its label, icon and the activity that receives the share.
 */
public class CustomChooserItem {
    private String appName;
    private String packageName;
    private String className;
    private Drawable appIcon;
    private ComponentName componentName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public void setComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }
}
