/*
 * Parses a service module from JSON into its template id, module id and a list of actions, and
 * picks the first action whose intent the device can handle. Each action object is turned into an
 * Action by the shared ActionGenerator, stamped with the module id and kept sorted by action name.
 * The list order is therefore the priority that filterFirstValidResult walks. Subclasses of Action
 * supply toIntent, and newIntent lets them carry the data bundle as intent extras.
 */
package com.miui.yellowpage.base.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import miui.provider.yellowpage.utils.IntentUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module {

	/**
	 * Actions order by the declaration order of Name: NATIVE first, then THIRD_APP, then WEBVIEW.
	 */
	public static abstract class Action implements Comparable<Action> {
		public enum Name {
			NATIVE("callNative"),
			THIRD_APP("callThirdApp"),
			WEBVIEW("callWebView");

			String mName;

			Name(String n) {
				mName = n;
			}

			public String getLiteral() {
				return mName;
			}
		}

		public enum Type {
			RECHARGE,
			SMS,
			BALANCE_INQUIRY,
			EXPRESS_INQUIRY,
			THIRD_APP,
			WEBVIEW,
			FLOW_OF_PACKAGES
		}

		private Name mName;
		private Type mType;
		private int mModuleId;
		private Bundle mData;

		public Action(Name name, Type type) {
			this.mName = name;
			this.mType = type;
		}

		public String getName() {
			return mName.getLiteral();
		}

		public Type getType() {
			return mType;
		}

		public void setModuleId(int moduleId) {
			mModuleId = moduleId;
		}

		public int getModuleId() {
			return mModuleId;
		}

		public void setData(Bundle data) {
			this.mData = data;
		}

		@Override
		public final int compareTo(Action another) {
			return this.mName.compareTo(another.mName);
		}

		/**
		 * Copies the data bundle, if one is set, into a fresh intent's extras as a starting point
		 * for subclasses.
		 */
		protected Intent newIntent() {
			Intent intent = new Intent();
			if (mData != null) {
				intent.putExtras(mData);
			}
			return intent;
		}

		public abstract Intent toIntent();
	}

	private static ActionGenerator sActionGenerator = new ActionGenerator();

	private List<Action> mActions;
	private int mModuleTplId;
	private int mModuleId;

	public Module(int moduleTplId, int moduleId, List<Action> actions) {
		mModuleTplId = moduleTplId;
		mModuleId = moduleId;
		mActions = actions;
	}

	/**
	 * moduleTplId and actions are required, and a missing one throws JSONException, which is
	 * caught and yields null. moduleId is optional and defaults to 0. Actions for which the
	 * generator returns null are dropped.
	 */
	public static Module create(Context ctx, JSONObject jsonObject) {
		Module m = null;
		try {
			int moduleTplId = jsonObject.getInt("moduleTplId");
			int moduleId = jsonObject.optInt("moduleId");
			JSONArray actions = jsonObject.getJSONArray("actions");
			List<Action> list = new LinkedList<Action>();
			for (int i = 0; i < actions.length(); i++) {
				Action action = generateAction(moduleTplId,
						actions.getJSONObject(i));
				if (action != null) {
					action.setModuleId(moduleId);
					list.add(action);
				}
				// Collections.sort is stable, so actions sharing a name keep their JSON order.
				Collections.sort(list);
			}
			m = new Module(moduleTplId, moduleId, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return m;
	}

	public static Module create(Context ctx, String jsonString) {
		Module module = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			module = create(ctx, jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return module;
	}

	public int getModuleTplId() {
		return mModuleTplId;
	}

	public int getModuleId() {
		return mModuleId;
	}

	public List<Action> getActions() {
		return mActions;
	}

	private static Action generateAction(int moduleTplId, JSONObject actionObject) {
		return sActionGenerator.generate(moduleTplId, actionObject);
	}

	/**
	 * Returns the intent of the first action whose intent resolves on the device. With the sorted
	 * list, a native action wins over a third-app action, which wins over a web view. Returns null
	 * if none resolves or the list is empty.
	 */
	public static Intent filterFirstValidResult(Context ctx,
			List<Action> actions) {
		Intent intent = null;
		Iterator<Action> iter = actions.iterator();
		while (iter.hasNext()) {
			Action action = iter.next();
			if (IntentUtil.canResolveIntent(ctx, action.toIntent())) {
				intent = action.toIntent();
				break;
			}
		}
		return intent;
	}

}
