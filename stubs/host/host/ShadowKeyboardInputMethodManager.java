/*
 * Stand-in for the platform's semIsInputMethodShown: it follows whether the soft keyboard is shown.
 */
package host;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowKeyboardInputMethodManager extends ShadowInputMethodManager {
    @Implementation
    protected boolean semIsInputMethodShown() {
        return isSoftInputVisible();
    }
}
