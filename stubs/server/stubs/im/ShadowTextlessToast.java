package stubs.im;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the framework's Toast.makeText under the chat screen tests (extends Robolectric's
 * ShadowToast): the framework takes null text (ToastUtil.imageToast makes its toast so, then sets
 * its own view), where Robolectric's shadow would call toString() on it.
 */
@Implements(Toast.class)
public class ShadowTextlessToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
