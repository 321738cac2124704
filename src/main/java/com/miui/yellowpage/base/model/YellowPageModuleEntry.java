/*
 * Turns a JSON array of module descriptions into display entries, each holding a title, icons,
 * flags and the Module.Action to run when tapped. buildEntries walks the array once. Template 12
 * is expanded through MiPubMenu into one entry per menu, and a group menu becomes a single
 * DropdownMenuAction. Other templates go through Module.create and filterResult, which keeps the
 * first action whose intent resolves on this device; that action receives a Bundle of launch
 * context, and a third-party action with a download package yields a
 * YellowPageDownloadAppModuleEntry. Modules whose actions all fail to resolve produce no entry.
 */
package com.miui.yellowpage.base.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.yellowpage.base.mipub.MiPubMenu;
import com.miui.yellowpage.base.model.action.DropdownMenuAction;
import com.miui.yellowpage.base.model.action.ThirdAppAction;
import com.miui.yellowpage.base.utils.MultiModule;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;
import miui.provider.yellowpage.utils.IntentUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tile of a multi-module list; every setter returns this so an entry can be filled in a single
 * chained expression.
 */
public class YellowPageModuleEntry extends YellowPageDataEntry {
    private static final String TAG = "YellowPageModuleEntry";

    private String mTitle;
    private String mSubTitle;
    private Module.Action mAction;
    private boolean mIsHot;
    private boolean mIsNew;
    private String mActionIconUrl;
    private String mTypeIconUrl;
    /**
     * Template id from the module JSON; 12 marks a menu module that buildEntries expands into
     * several entries.
     */
    private int mModuleTplId;
    private int mModuleId;

    /**
     * Taken from the optional extraData object; null when the module has no extraData object, and
     * empty when extraData lacks a group.
     */
    private String mGroup;

    public YellowPageModuleEntry() {
        super(Type.MULTI_MODULE);
    }

    public YellowPageModuleEntry setIsHot(boolean isHot) {
        mIsHot = isHot;
        return this;
    }

    public boolean isHot() {
        return mIsHot;
    }

    public YellowPageModuleEntry setIsNew(boolean isNew) {
        this.mIsNew = isNew;
        return this;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public YellowPageModuleEntry setTitle(String title) {
        mTitle = title;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public YellowPageModuleEntry setSubTitle(String subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public YellowPageModuleEntry setActionIconUrl(String iconUrl) {
        mActionIconUrl = iconUrl;
        return this;
    }

    public String getActionIconUrl() {
        return mActionIconUrl;
    }

    public YellowPageModuleEntry setTypeIconUrl(String iconUrl) {
        mTypeIconUrl = iconUrl;
        return this;
    }

    public String getTypeIconUrl() {
        return mTypeIconUrl;
    }

    public YellowPageModuleEntry setAction(Module.Action action) {
        mAction = action;
        return this;
    }

    public Module.Action getAction() {
        return mAction;
    }

    public YellowPageModuleEntry setModuleTplId(int moduleTplId) {
        mModuleTplId = moduleTplId;
        return this;
    }

    public int getModuleTplId() {
        return mModuleTplId;
    }

    public YellowPageModuleEntry setModuleId(int moduleId) {
        mModuleId = moduleId;
        return this;
    }

    public int getModuleId() {
        return mModuleId;
    }

    public YellowPageModuleEntry setGroup(String group) {
        mGroup = group;
        return this;
    }

    public String getGroup() {
        return mGroup;
    }

    /**
     * Returns null for a null context, an empty moduleCode or an empty array, otherwise a list
     * that may still be empty. Throws JSONException if moduleCode is not a JSON array or a module
     * lacks moduleTplId or moduleId; non-menu modules must also carry title, subTitle, actionIcon
     * and moduleIcon.
     */
    public static ArrayList<YellowPageModuleEntry> buildEntries(Context context, long sid,
            String logisID, String moduleCode) throws JSONException {
        if (context == null || TextUtils.isEmpty(moduleCode))
            return null;

        JSONArray moduleJsonArray = new JSONArray(moduleCode);
        // An empty array gives null rather than an empty list, so callers must handle both
        // outcomes.
        if (moduleJsonArray == null || moduleJsonArray.length() <= 0)
            return null;

        ArrayList<YellowPageModuleEntry> entries = new ArrayList<YellowPageModuleEntry>();
        for (int i = 0; i < moduleJsonArray.length(); i++) {
            JSONObject moduleJson = moduleJsonArray.getJSONObject(i);
            int moduleTplId = moduleJson.getInt("moduleTplId");
            int moduleId = moduleJson.getInt("moduleId");
            if (moduleTplId == 12) {
                // On these builds menu modules are skipped entirely and add no entries.
                if (Build.IS_MIONE || Build.IS_MIONE_CDMA || Build.IS_MI1S || Build.IS_STABLE_VERSION)
                    continue;
                MiPubMenu menu = MiPubMenu.fromYellowPageModule(moduleJson.toString());
                if (menu != null) {
                    Module.Action action;
                    for (MiPubMenu.AbstractMenu absMenu : menu.getMenus()) {
                        if (absMenu instanceof MiPubMenu.GroupMenu) {
                            MiPubMenu.GroupMenu groupMenu = (MiPubMenu.GroupMenu) absMenu;
                            // A group menu becomes one dropdown entry that collects every item's
                            // action, not one entry per item.
                            action = new DropdownMenuAction();
                            for (MiPubMenu.Menu item : groupMenu.getMenuItems()) {
                                ((DropdownMenuAction) action).addAction(item.getAction());
                            }
                        } else {
                            action = ((MiPubMenu.Menu) absMenu).getAction();
                        }
                        // Menu actions get only the miId, unlike other modules, whose bundle
                        // carries source, title, ids and sid.
                        Bundle bundle = new Bundle();
                        bundle.putString("miId", menu.getMiId());
                        action.setData(bundle);
                        // Menu entries carry no subtitle, type icon, hot or new flag, or group.
                        entries.add(new YellowPageModuleEntry()
                                .setModuleTplId(moduleTplId)
                                .setModuleId(moduleId)
                                .setTitle(absMenu.getName())
                                .setActionIconUrl(absMenu.getIconUrl())
                                .setAction(action));
                    }
                }
            } else {
                Module module = Module.create(context, moduleJson.toString());
                if (module != null) {
                    List<Module.Action> actions = module.getActions();
                    // Only the first action that resolves on this device is kept; the rest are
                    // ignored.
                    Result result = filterResult(context, actions);
                    Intent launchIntent = result.intent;

                    String title = moduleJson.getString("title");
                    String subTitle = moduleJson.getString("subTitle");
                    String actionIconUrl = moduleJson.getString("actionIcon");
                    String typeIconUrl = moduleJson.getString("moduleIcon");
                    boolean isHot = false;
                    boolean isNew = false;
                    String group = null;
                    // If extraData is missing or is not an object, isHot and isNew stay false and
                    // group stays null.
                    if (moduleJson.has("extraData")) {
                        Object extraDataObject = moduleJson.get("extraData");
                        if (extraDataObject instanceof JSONObject) {
                            JSONObject extraDataJson = moduleJson.getJSONObject("extraData");
                            // optInt yields 0 for a missing key, so a flag is set only when the
                            // value is exactly 1.
                            isNew= extraDataJson.optInt("isNew") == 1;
                            isHot = extraDataJson.optInt("isHot") == 1;
                            boolean isHit = MultiModule.isHit(context, sid, moduleTplId, moduleId);
                            group = extraDataJson.optString("group");
                            // a module already seen by the user is no longer marked as new
                            isNew = !isHit && isNew;
                        }
                    }
                    // A null intent means no action resolved, so the module is dropped without an
                    // entry.
                    if (launchIntent != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("source", "yellowpage");
                        bundle.putString("web_title", title);
                        bundle.putInt("moduleId", moduleId);
                        bundle.putLong("sid", sid);
                        bundle.putString("logistics_name", logisID);
                        // result.action is non-null here because filterResult sets it together
                        // with the intent.
                        result.action.setData(bundle);

                        // The download entry also receives the action and type icon URLs; the
                        // plain entry below leaves them unset.
                        if (result.isDownloadAppIntent) {
                            entries.add(new YellowPageDownloadAppModuleEntry()
                                    .setActionIconUrl(actionIconUrl)
                                    .setTypeIconUrl(typeIconUrl)
                                    .setModuleTplId(moduleTplId)
                                    .setModuleId(moduleId)
                                    .setTitle(title)
                                    .setSubTitle(subTitle)
                                    .setAction(result.action)
                                    .setIsHot(isHot)
                                    .setIsNew(isNew)
                                    .setGroup(group));
                        } else {
                            entries.add(new YellowPageModuleEntry()
                                    .setModuleTplId(moduleTplId)
                                    .setModuleId(moduleId)
                                    .setTitle(title)
                                    .setSubTitle(subTitle)
                                    .setAction(result.action)
                                    .setIsHot(isHot)
                                    .setIsNew(isNew)
                                    .setGroup(group));
                        }
                    }
                }
            }
        }
        return entries;
    }

    // Picks the first action whose intent can be resolved on this device.
    private static Result filterResult(Context context, List<Module.Action> actions) {
        // When no candidate resolves, or the list is empty, the Result holds a null intent, a null
        // action and a false flag.
        Intent launchIntent = null;
        boolean isDownloadAppIntent = false;
        Module.Action action = null;
        for (Module.Action candidate : actions) {
            Intent intent = candidate.toIntent();
            if (!IntentUtil.canResolveIntent(context, intent)) {
                continue;
            }

            launchIntent = intent;
            action = candidate;
            // The cast relies on THIRD_APP actions being ThirdAppAction instances, whose
            // constructor sets that type.
            if (action.getType() == Module.Action.Type.THIRD_APP) {
                ThirdAppAction thirdAppAction = (ThirdAppAction) action;
                String downloadPkgName = thirdAppAction.getDownloadPackage();
                // An empty or missing download package leaves the action as an ordinary launch.
                if (!TextUtils.isEmpty(downloadPkgName)) {
                    isDownloadAppIntent = true;
                }
            }

            // Stopping at the first resolvable candidate makes list order the priority order.
            break;
        }
        return new Result(launchIntent, isDownloadAppIntent, action);
    }

    /**
     * Carries the chosen intent, its action and the download flag back to buildEntries together.
     */
    private static class Result {
        Intent intent;
        boolean isDownloadAppIntent;
        Module.Action action;

        public Result(Intent intent, boolean isDownloadAppIntent, Module.Action action) {
            this.intent = intent;
            this.isDownloadAppIntent = isDownloadAppIntent;
            this.action = action;
        }
    }
}
