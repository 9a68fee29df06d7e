/*
 * Builds and shows alert dialogs whose buttons are added only when both their text and their
 * listener are present. showDialog sets the title and message on the builder from
 * createAlertBuilder, blocks dismissal by touching outside or pressing the back key, and shows the
 * dialog. A failure to show is logged, and the dialog is returned anyway.
 */
package app.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import common.LogUtil;

public abstract class DialogUtils {
    // 构建弹窗 Builder，按钮文字与监听器都存在时才添加对应按钮
    public static AlertDialog.Builder createAlertBuilder(Context context, String title, String msg, DialogInterface.OnClickListener cancelListener, String confirm, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(confirm) && listener != null) {
            builder.setPositiveButton(confirm, listener);
        }

        if (!TextUtils.isEmpty(msg) && cancelListener != null) {
            builder.setNegativeButton(msg, cancelListener);
        }
        return builder;
    }

    // 显示点击外部和返回键都无法关闭的弹窗
    public static Dialog showDialog(Context context, String title, String content, String negative, DialogInterface.OnClickListener click1, String positive, DialogInterface.OnClickListener click2) {
        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(context, title, negative, click1, positive, click2)
                .setTitle(title)
                .setMessage(content);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // 拦截返回键
                return keyCode == 4;
            }
        });
        try {
            dialog.show();
        } catch (Throwable th) {
            LogUtil.logError("mspl", "showDialog ", th);
        }
        return dialog;
    }
}
