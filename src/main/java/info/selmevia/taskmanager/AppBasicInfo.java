/*
 * A plain holder for one app's icon, package and label names, uid and system-app flag; -999 marks
 * an unset uid.
 */
package info.selmevia.taskmanager;

import android.graphics.drawable.Drawable;

/**
 * APP的基础信息
 */
public class AppBasicInfo {
    public Drawable drawable = null;
    public String pkname = "";
    public String appname = "";
    public int uid = -999; // 默认的无效UID
    public String secondPartPkname = "";
    public String downLevelPkname = "";

    public boolean bSystemApp = false; // 是否系统应用
}
