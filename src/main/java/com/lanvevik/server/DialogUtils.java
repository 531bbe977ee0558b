/*
 * Shows a full-width dialog at the bottom of the screen that offers camera or local image
 * selection and reports the choice through a SeleMethodDialogcallback. Each option's click handler
 * reports its choice, removes the cancel listener and then cancels the dialog. Because of that
 * order, onCancel reaches the callback only when the dialog is dismissed some other way, such as
 * by the back key. dp2Px converts density-independent pixels to pixels from the display density.
 */
package com.lanvevik.server;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class DialogUtils {
    public static void seledialog(Context context, final SeleMethodDialogcallback seledialogcallback){
        final Dialog dialog = new Dialog(context, R.style.custom_dialog);
        View contentview = LayoutInflater.from(context).inflate(R.layout.layout_seleticonmethod_dialog,null);
        LinearLayout camera= (LinearLayout) contentview.findViewById(R.id.icon_formcamera);
        LinearLayout local= (LinearLayout) contentview.findViewById(R.id.icon_formlocal);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seledialogcallback.seletcamera();
                // Without clearing the listener first, cancel() would also fire onCancel right
                // after the choice was reported.
                dialog.setOnCancelListener(null);
                dialog.cancel();
            }
        });
        local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seledialogcallback.seletlocal();
                dialog.setOnCancelListener(null);
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                seledialogcallback.onCancel();
            }
        });
        dialog.getWindow().setContentView(contentview);
        // The width is set on the window attributes before show(), so the dialog spans the full
        // screen width instead of the style's default width.
        dialog.getWindow().getAttributes().width = DisplayUtils.getScreenWidth(context);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        dialog.show();
    }
    public static float dp2Px(float dp, Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // densityDpi / 160 is the scale factor; for example 480 dpi and 10 dp give 3 * 10 = 30 px.
        return dm.densityDpi / 160f * dp;
    }
}
