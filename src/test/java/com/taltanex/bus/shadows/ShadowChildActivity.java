package com.taltanex.bus.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's getParent() ignores the parent that LocalActivityManager sets on the children of
 * an ActivityGroup; fall back to the real field, as on a device.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
