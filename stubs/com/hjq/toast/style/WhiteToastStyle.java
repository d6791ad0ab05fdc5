/*
 * A small working replacement for the toast library's white style, which no registry here serves.
 * Written from its one caller (LynkCoApplication); ToastUtils accepts it and shows system text
 * toasts, so it holds nothing.
 */
package com.hjq.toast.style;

public class WhiteToastStyle {
}
