package jp.renvomex.recoris.screens.business;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.List;

import jp.renvomex.recoris.AppHost;
import jp.renvomex.recoris.R;
import jp.renvomex.recoris.screens.dialog.MessageDialog;

/**
 * What the user of the screens tests sees: the screen on top, the message dialog shown over it, and taps on them.
 */
class Screens {
   /**
    * The screen on top is the fragment in mainLayout, or null when none is there.
    */
   static Fragment shown(MainActivity activity) {
      return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
   }

   /**
    * Null when no message dialog is shown, and then dialogTexts and answer throw.
    */
   static MessageDialog dialog(MainActivity activity) {
      return (MessageDialog) activity.getSupportFragmentManager().findFragmentByTag(MessageDialog.Companion.getTAG());
   }

   static List<String> dialogTexts(MainActivity activity) {
      return AppHost.texts(dialog(activity).requireView());
   }

   static void tap(Fragment screen, int id) {
      screen.requireView().findViewById(id).performClick();
   }

   static void answer(MainActivity activity, boolean yes) {
      View view = dialog(activity).requireView();
      // Yes taps the confirm button, no taps the cancel button.
      view.findViewById(yes ? R.id.dialogConfirmButton : R.id.dialogCancelButton).performClick();
   }
}
