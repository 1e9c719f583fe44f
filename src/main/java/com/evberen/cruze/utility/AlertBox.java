/*
 * Wraps a platform AlertDialog that is built once in the constructor from a title, a message and
 * two or three buttons, then lets callers show it, cancel it, give it a custom view or set whether
 * it can be cancelled. The first button is always the positive one. With two buttons the second is
 * negative; with three, the second is neutral and the third negative.
 */
package com.evberen.cruze.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertBox
{
    /**
     * Created in the constructor, so every method after that acts on this same dialog.
     */
    AlertDialog alertDialog;
    Context context;

    public AlertBox(Context context, String title, String message, String buttonOneText,
            DialogInterface.OnClickListener buttonOneListener, String buttonTwoText,
            DialogInterface.OnClickListener buttonTwoListener)
    {
        this.context = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(buttonOneText, buttonOneListener);
        // A null second text leaves a single button, and its listener is then not used.
        if (buttonTwoText != null)
            alertDialogBuilder.setNegativeButton(buttonTwoText, buttonTwoListener);

        alertDialog = alertDialogBuilder.create();
    }

    public AlertBox(Context context, String title, String message, String buttonOneText,
            DialogInterface.OnClickListener buttonOneListener, String buttonTwoText,
            DialogInterface.OnClickListener buttonTwoListener, String buttonThreeText,
            DialogInterface.OnClickListener buttonThreeListener)
    {
        this.context = context;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton(buttonOneText, buttonOneListener);

        if (buttonTwoText != null)
            alertDialogBuilder.setNeutralButton(buttonTwoText, buttonTwoListener);

        // Either later button is added only when its text is not null, so a null text removes just
        // that one.
        if (buttonThreeText != null)
            alertDialogBuilder.setNegativeButton(buttonThreeText, buttonThreeListener);

        alertDialog = alertDialogBuilder.create();
    }

    public void show()
    {
        alertDialog.show();
    }

    public void setView(View view)
    {
        alertDialog.setView(view);
    }

    public void cancel(){ alertDialog.cancel(); }

    public void setCancelable(boolean flag){ alertDialog.setCancelable(flag); }
}
