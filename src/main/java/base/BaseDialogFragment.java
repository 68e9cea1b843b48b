package base;

import androidx.fragment.app.DialogFragment;

/** The base of the app's dialog fragments (SafeDialogFragment and the guide through it). */
public class BaseDialogFragment extends DialogFragment {
}
