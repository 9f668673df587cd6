/*
 * Robolectric shadows that make the tab and activity-group classes behave as on a device. The
 * empty shadows for the tab classes have no @Implementation methods, so the real platform code
 * runs for them. The Activity shadow restores the real parent and child link, and its subclasses
 * repeat it for ActivityGroup and TabActivity so their shadow hierarchy follows the class
 * hierarchy. Two further shadows answer platform checks that fail or are stricter under
 * Robolectric: the SDK sandbox lookup and the validation of implicit service intents.
 */
package com.solberio.allilocal;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's setup: Robolectric 4.18.1 still ships fake shadows of TabActivity, TabHost, TabSpec and
 * ActivityGroup; these empty shadows replace them so that android-all's real code runs.
 */
public final class HostShadows {
	private HostShadows() {}

	/** ShadowActivity answers getParent from a field of its own; a LocalActivityManager child has its real parent. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		/**
		 * The real Activity behind this shadow, so that its private mParent field can be read by
		 * reflection.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			// A parent set through ShadowActivity wins. Otherwise the real mParent is used, which
			// is the field a child started by LocalActivityManager has as its parent.
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}

		/** As Activity.finish: a LocalActivityManager child finishes through its parent. */
		@Implementation
		protected void finish() {
			// mParent is read directly rather than through getParent, so that a parent set only on
			// the shadow does not send finish through finishFromChild.
			Activity parent = (Activity) ReflectionHelpers.getField(real, "mParent");
			if (parent != null)
				parent.finishFromChild(real);
			else
				super.finish();
		}
	}

	/**
	 * An empty subclass that carries the parent-aware getParent and finish down to ActivityGroup.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {}

	/**
	 * Extends RealActivityGroup because TabActivity is itself an ActivityGroup, so the same
	 * overrides apply to it.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** LocalActivityManager's launch asks this with a system context that is null under Robolectric. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
	public static class NoSdkSandboxActivities {
		/**
		 * Always false, so LocalActivityManager never takes the SDK sandbox path and never touches
		 * the null context. The shadow is only used from SDK 34.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * ShadowContextImpl refuses every implicit service intent; the platform refuses them only from
	 * targetSdk 21 (the app targets 19, and MainTab stops its beacon service by action).
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class TargetSdkServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			// Under targetSdk 21 the service intent is accepted unchecked. From 21 upward, the
			// usual ShadowContextImpl validation still runs.
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
				super.validateServiceIntent(service);
		}
	}
}
