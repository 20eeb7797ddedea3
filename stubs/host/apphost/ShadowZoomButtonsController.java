// Stand-in for a device's zoom buttons under osmdroid's MapView: Robolectric's shadow skips the constructor that makes the buttons, so enabling or disabling them (MapController.setZoom) does nothing here.
package apphost;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController extends org.robolectric.shadows.ShadowZoomButtonsController {

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
