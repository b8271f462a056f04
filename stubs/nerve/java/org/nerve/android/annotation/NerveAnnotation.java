/*
 * Stands in for the outside org.nerve.android library, which no registry serves: only what this app calls.
 */
package org.nerve.android.annotation;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads @Acvitity and @ViewOnId. The one place where annotated view fields are filled, used by
 * NerveActivity and by activities that cannot extend it (parseActivity).
 */
public class NerveAnnotation {

	/**
	 * Sets the @Acvitity layout as the content view, then fills the @ViewOnId fields.
	 */
	public static void parseActivity(Activity act) {
		int layout = getLayout(act.getClass());
		if (layout != 0)
			act.setContentView(layout);
		fillViews(act);
	}

	/**
	 * The layout of the nearest @Acvitity up the class chain, 0 when there is none.
	 */
	public static int getLayout(Class<?> cls) {
		for (; cls != null; cls = cls.getSuperclass()) {
			Acvitity a = cls.getAnnotation(Acvitity.class);
			if (a != null)
				return a.layout();
		}
		return 0;
	}

	/**
	 * Fills the @ViewOnId fields of every class of the activity below the android classes, private
	 * ones too, in three passes: layout fields (a newly inflated view each), then ids found in the
	 * activity, then ids found inside the view held by the parent field.
	 */
	public static void fillViews(Activity act) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = act.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(ViewOnId.class)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		try {
			for (int pass = 0; pass < 3; pass++) {
				for (Field f : fields) {
					ViewOnId an = f.getAnnotation(ViewOnId.class);
					int kind = an.layout() != 0 ? 0 : (an.parent().length() == 0 ? 1 : 2);
					if (kind != pass)
						continue;
					View view;
					if (kind == 0)
						view = View.inflate(act, an.layout(), null);
					else if (kind == 1)
						view = act.findViewById(an.id());
					else
						view = ((View) findField(act.getClass(), an.parent()).get(act)).findViewById(an.id());
					f.set(act, view);
					if ("this".equals(an.clickListener()))
						view.setOnClickListener((View.OnClickListener) act);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field findField(Class<?> cls, String name) {
		for (; cls != null; cls = cls.getSuperclass()) {
			try {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no parent field " + name);
	}
}
