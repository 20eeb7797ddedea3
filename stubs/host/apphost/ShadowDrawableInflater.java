// Stand-in for a device's system class loader, as drawables named by class meet it: AppCompat's TintResources gets ClassLoader.getSystemClassLoader(), which on a device holds the framework and here doesn't hold Robolectric's, so such drawables (ProgressBar's) load from the framework's own loader.
package apphost;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrawableInflater.class)
public class ShadowDrawableInflater {

	@Implementation
	protected Drawable inflateFromClass(String className) throws Exception {
		// Ignores the loader the inflater was given.
		return DrawableInflater.class.getClassLoader().loadClass(className).asSubclass(Drawable.class).getConstructor().newInstance();
	}
}
