package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

/**
 * A dialog with a title, a message and up to two buttons. Each static setter takes the dialog, a
 * string id or a text (the text wins when both are given), the callback where a button takes one,
 * and a mask of the arguments left at their defaults (null here, so the mask changes nothing). A
 * button closes the dialog and runs its callback with the dialog.
 */
public final class DialogBuilder extends AlertDialog {

    public DialogBuilder(Context context, Integer themeResId, int defaults) {
        super(context, themeResId == null ? 0 : themeResId);
    }

    public static void setTitle(DialogBuilder dialog, Integer res, CharSequence text, int defaults) {
        dialog.setTitle(text(dialog, res, text));
    }

    public static void setMessage(DialogBuilder dialog, Integer res, CharSequence text, Function1 callback, int defaults) {
        dialog.setMessage(text(dialog, res, text));
    }

    public static void setPositiveButton(DialogBuilder dialog, Integer res, CharSequence text, Function1 callback, int defaults) {
        addButton(dialog, BUTTON_POSITIVE, text(dialog, res, text), callback);
    }

    public static void setNegativeButton(DialogBuilder dialog, Integer res, CharSequence text, Function1 callback, int defaults) {
        addButton(dialog, BUTTON_NEGATIVE, text(dialog, res, text), callback);
    }

    private static CharSequence text(DialogBuilder dialog, Integer res, CharSequence text) {
        return text != null ? text : dialog.getContext().getText(res);
    }

    private static void addButton(final DialogBuilder dialog, int which, CharSequence text, final Function1 callback) {
        // AlertDialog closes itself after a button's listener has run.
        dialog.setButton(which, text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int button) {
                if (callback != null) {
                    callback.invoke(dialog);
                }
            }
        });
    }
}
