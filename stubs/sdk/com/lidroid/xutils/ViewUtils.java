// Stand-in for the xUtils 2 ViewUtils: fills @ViewInject fields by findViewById and binds @OnClick
// methods as click listeners, by reflection (private members too, up to the framework classes).
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(final Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				ViewInject vi = f.getAnnotation(ViewInject.class);
				if (vi == null) continue;
				f.setAccessible(true);
				try {
					f.set(handler, root.findViewById(vi.value()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method m : c.getDeclaredMethods()) {
				OnClick oc = m.getAnnotation(OnClick.class);
				if (oc == null) continue;
				m.setAccessible(true);
				View.OnClickListener l = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							m.invoke(handler, v);
						} catch (InvocationTargetException e) {
							Throwable t = e.getCause();
							if (t instanceof RuntimeException) throw (RuntimeException) t;
							if (t instanceof Error) throw (Error) t;
							throw new RuntimeException(t);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				};
				for (int id : oc.value()) {
					View v = root.findViewById(id);
					if (v != null) v.setOnClickListener(l);
				}
			}
		}
	}
}
