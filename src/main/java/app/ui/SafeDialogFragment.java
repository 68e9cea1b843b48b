package app.ui;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

import base.BaseDialogFragment;

/**
 * 如果在 dialog 调用 show 之前，调用一次 dismiss，则 dialog show 不会出来
 * 该类主要是绕过 fragment 源码中的一些 flags
 */

public class SafeDialogFragment extends BaseDialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            manager.executePendingTransactions();
            
            // Nothing more is done when isStateSaved() is true.
            if (isStateSaved()) {
				return;
			}

            // Each flag is set by reflection on DialogFragment, the class that declares it. A
            // missing field or refused access is skipped and the add still runs.
            Class clazz = DialogFragment.class;
            {
                try {
                    Field mDismissField = clazz.getDeclaredField("mDismissed");
                    mDismissField.setAccessible(true);
                    mDismissField.set(this, false);
                } catch (NoSuchFieldException e) {
                    // ignored
                } catch (IllegalAccessException e) {
                    //ignored
                }
            }

            {
                try {
                    Field mShownByMeField = clazz.getDeclaredField("mShownByMe");
                    mShownByMeField.setAccessible(true);
                    mShownByMeField.set(this, true);
                } catch (NoSuchFieldException e) {
                    // ignored
                } catch (IllegalAccessException e) {
                    //ignored
                }

            }
            
            // Any exception in this method is swallowed, so the dialog then just does not appear.
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (Exception ignore) {
            //ignored
        }
    }
}
